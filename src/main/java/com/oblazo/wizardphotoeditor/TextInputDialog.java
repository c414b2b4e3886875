package com.oblazo.wizardphotoeditor;

import android.content.Context;

class TextInputDialog extends InputDialog {

    final TextEditClickListener listener;

    TextInputDialog(TextEditClickListener _textEdit, Context _x, String _label, String _hint, String _ok, String _cancel, String _value){
        super(_x,_label,_hint,_ok,_cancel,_value);
        listener=_textEdit;
    }

    @Override
    public void onResult(boolean ok){
        // Only OK changes anything: the text is stored in shareText, shown, then saved under
        // "settings_share_text". Cancel leaves all three as they were.
        if(ok) {
            listener.activity.shareText = this.getInputText();
            listener.textView.setText(listener.activity.shareText);
            listener.activity.saveSetting("settings_share_text");
        }
    }
}
