/*
 * Builds two kinds of modal dialog and reports the choice through onResult, after dismissing: true
 * for the positive or single button, false for the negative one. The first constructor adds an
 * editable text field that getInputText reads; the second shows a message with either one button
 * or two. Cancelling the dialog any other way closes it without calling onResult.
 */
package com.oblazo.wizardphotoeditor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class InputDialog {
    public abstract void onResult(boolean result);
    /**
     * Works only for dialogs built with the text-field constructor; the other constructor leaves
     * input null.
     */
    public String getInputText() {
    	return input.getText().toString();
    }
    EditText input;
	InputDialog(Context context, String title, String text, String positiveButton,
			String negativeButton, String initialText) {
		// A new Dialog is built on each construction and is reached afterwards only through the
		// listeners that capture it.
		final Dialog dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialog_input_text);
	    dialog.setCancelable(true);
	    // Set title
	    TextView titleView = (TextView) dialog.findViewById(R.id.dialogTitle);
	    titleView.setText(title);
	    // Display dialog text
		TextView tv = (TextView) dialog.findViewById(R.id.dialogText);
		tv.setText(text);
	    // Display positive button
		TextView button = (TextView) dialog.findViewById(R.id.positiveButton);
		button.setText(positiveButton);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
    			onResult(true);
            }
        });
	    // Display negative button
		button = (TextView) dialog.findViewById(R.id.negativeButton);
		button.setText(negativeButton);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
    			onResult(false);
            }
        });
		// Pre-filled with initialText. The clear control below only empties it and leaves the
		// dialog open.
		input = (EditText) dialog.findViewById(R.id.etHeight);
		input.setText(initialText);
		tv = (TextView) dialog.findViewById(R.id.clearText);
		tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                input.setText("");
            }
        });

	    // Display dialog, force focus on input text
		dialog.show();
		// Posted so it runs after show(), once the window exists. Any
		// failure is ignored and the dialog stays usable without the keyboard.
		input.postDelayed(new Runnable() {
		    public void run() {
		        // SHOW_IMPLICIT asks for the keyboard without forcing it.
		        try {
		            InputMethodManager inputMethodManager=(InputMethodManager)  input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
		            input.requestFocus();
		        } catch (Exception e) {}
		    }
		}, 1);
	}

	InputDialog(Context context, String title, String text, String positiveButton,
			String negativeButton) {
	    // An empty negativeButton selects single-button mode; null would throw here.
	    boolean singleButton = negativeButton.equals("");
		// Build dialog
		final Dialog dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialog);
	    dialog.setCancelable(true);
	    // Set title
	    TextView titleView = (TextView) dialog.findViewById(R.id.dialogTitle);
	    titleView.setText(title);
	    // Display dialog text
		TextView tv = (TextView) dialog.findViewById(R.id.dialogText);
		tv.setText(text);
	    // Display positive button
		TextView button = (TextView) dialog.findViewById(R.id.positiveButton);
		// All three buttons get text and listeners in either mode, and the visibility switch below
		// decides which set is seen. oneButton behaves like the positive button.
		button.setText(positiveButton);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
    			onResult(true);
            }
        });
	    // Display single button
		button = (TextView) dialog.findViewById(R.id.oneButton);
		button.setText(positiveButton);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
    			onResult(true);
            }
        });
	    // Display negative button
		button = (TextView) dialog.findViewById(R.id.negativeButton);
		button.setText(negativeButton);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
    			onResult(false);
            }
        });
    	TextView oneButton = (TextView) dialog.findViewById(R.id.oneButton);
		LinearLayout twoButtons = (LinearLayout) dialog.findViewById(R.id.twoButtons);
		if (singleButton) {
	    	oneButton.setVisibility(View.VISIBLE);
	    	twoButtons.setVisibility(View.GONE);
		} else {
	    	oneButton.setVisibility(View.GONE);
	    	twoButtons.setVisibility(View.VISIBLE);
		}
		dialog.show();
	}
}
