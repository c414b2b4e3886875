/*
 * Receives the text dialog's result. On OK, it stores the entered text as the activity's share
 * text, shows it in the listener's text view, and saves the "settings_share_text" setting; cancel
 * changes nothing.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;

class TextInputDialog extends InputDialog {

    final TextEditClickListener listener;

    TextInputDialog(TextEditClickListener textEditListener, Context context, String title, String text, String positiveButton, String negativeButton, String initialText){
        super(context,title,text,positiveButton,negativeButton,initialText);
        listener=textEditListener;
    }

    @Override
    public void onResult(boolean ok){
        if(ok) {
            listener.activity.shareText = this.getInputText();
            listener.textView.setText(listener.activity.shareText);
            listener.activity.saveSetting("settings_share_text");
        }
    }
}
