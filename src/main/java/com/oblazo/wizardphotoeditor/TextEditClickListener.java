package com.oblazo.wizardphotoeditor;

import android.view.View;
import android.widget.TextView;

class TextEditClickListener implements View.OnClickListener {
    final MainActivity activity;
    final TextView textView;

    TextEditClickListener(MainActivity activity, TextView textView){
        super();
        this.activity = activity;
        this.textView=textView;
    }

    @Override
    public void onClick(View v) {
        // The dialog is prefilled with the current shareText and has an empty hint. Its result
        // reaches this listener's activity and textView through TextInputDialog.onResult.
        new TextInputDialog(this,
                MainActivity.context,
                activity.getString(R.string.text_set),
                "",
                activity.getString(R.string.ok),
                activity.getString(R.string.cancel),
                activity.shareText
        );
    }
}
