/*
 * Asks for a target width and height, each limited to 16..4096, and reports them through
 * onResolutionChosen, or calls onCancelled on the cancel button or a dialog cancel. Text watchers
 * on both fields call syncDimensions, which, while keep-aspect is checked, derives one field from
 * the other using the original width/height ratio, taking as source whichever field last gained
 * focus. Preset buttons fill in 100%, 50% and 25% of the original size, and the fields start from
 * the activity's lastWidth and lastHeight when both are set. w and h are written both by the OK
 * handler and by syncDimensions.
 */
package com.oblazo.wizardphotoeditor;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public abstract class ResolutionDialog
{
    Dialog dialog;

    EditText widthInput, heightInput;
    CheckBox keepAspectBox;
    MainActivity activity;
    int origWidth;
    int origHeight;
    /**
     * E.g. a 4000x3000 original gives 1.333..., used to divide widths and multiply heights in
     * syncDimensions.
     */
    double aspectRatio;

    public abstract void onResolutionChosen(int width, int height);

    public abstract void onCancelled();


    public ResolutionDialog(Context context, int width, int height) {
        activity = (MainActivity)context;

        dialog = new Dialog(context)
        {
            @Override public void cancel() {
                super.cancel();
                onCancelled();
            }
        };

        origWidth = width;
        origHeight = height;
        aspectRatio = (double)width/(double)height;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_resolution);

        dialog.setCancelable(true);


        widthInput = (EditText)dialog.findViewById(R.id.etWidth);
        widthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                syncDimensions();
            }
        });
        // Focus picks the source field for syncDimensions: width stays the source until the height
        // field is focused.
        widthInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange (View v, boolean hasFocus) {
                if (hasFocus) {
                    heightFocused = false;
                }
            }
        });

        heightInput = (EditText)dialog.findViewById(R.id.etHeight);
        heightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                syncDimensions();
            }
        });
        heightInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange (View v, boolean hasFocus) {
                if (hasFocus) {
                    heightFocused = true;
                }
            }
        });

        keepAspectBox = (CheckBox)dialog.findViewById(R.id.cbKeepAspectRatio);
        // Checking the box recomputes the dependent field at once; unchecking leaves both as
        // typed.
        keepAspectBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                if (cb.isChecked()) {
                    syncDimensions();
                }
            }
        });

        TextView negativeButton = (TextView)dialog.findViewById(R.id.negativeButton);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                onCancelled();
            }
        });

        TextView positiveButton = (TextView)dialog.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each field is parsed and range-checked in turn; a non-number lands in the catch
                // with the same message, and on any failure the dialog stays open.
                try {
                    w = Integer.parseInt(widthInput.getText().toString());
                    if (w < 16 || w > 4096) {
                        activity.showMessage(activity.getString(R.string.incorrect_resolution));
                        return;
                    }
                    h = Integer.parseInt(heightInput.getText().toString());
                    if (h < 16 || h > 4096) {
                        activity.showMessage(activity.getString(R.string.incorrect_resolution));
                        return;
                    }
                    dialog.dismiss();
                    onResolutionChosen(w, h);
                } catch (Exception ex) {
                    activity.showMessage(activity.getString(R.string.incorrect_resolution));
                }
            }
        });

        dialog.findViewById(R.id.tvSize100pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With keep-aspect checked, each setText re-enters syncDimensions, so the field
                // without focus ends up derived from the focused one rather than keeping its
                // preset value.
                widthInput.setText(""+origWidth);
                heightInput.setText(""+origHeight);
            }
        });

        dialog.findViewById(R.id.tvSize50pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer halving: a 1001x751 original becomes 500x375.
                widthInput.setText(""+origWidth/2);
                heightInput.setText(""+origHeight/2);
            }
        });

        dialog.findViewById(R.id.tvSize25pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthInput.setText(""+origWidth/4);
                heightInput.setText(""+origHeight/4);
            }
        });

        // get last values
        if (activity.lastWidth > 0 && activity.lastHeight > 0) {
            // If the remembered size and the current image differ in orientation, the pair is
            // swapped on the activity itself, e.g. a last 800x600 with a 600x900 image becomes
            // 600x800; a square ratio of 1 never swaps.
            double lastAspectRatio = (double)activity.lastWidth/(double)activity.lastHeight;
            if ((lastAspectRatio < 1 && aspectRatio > 1) || (lastAspectRatio > 1 && aspectRatio < 1)) {
                int temp = activity.lastWidth;
                activity.lastWidth = activity.lastHeight;
                activity.lastHeight = temp;
            }
            widthInput.setText(""+activity.lastWidth);
            heightInput.setText(""+activity.lastHeight);
        }

        dialog.show();

    }

    /**
     * Set by the focus listeners; false means the width field is the source.
     */
    boolean heightFocused = false;

    private int w = 0;
    private int h = 0;

    void syncDimensions()
    {
        if (keepAspectBox.isChecked()) {

            // width entered
            if (!heightFocused) {
                try {
                    String text = widthInput.getText().toString();
                    // An empty source field is left as is, so the user can clear it and retype
                    // without wiping the other field.
                    if (text.equals(""))
                        return;
                    w = Integer.parseInt(text);
                    // An out-of-range width clears the height; that setText re-enters
                    // syncDimensions, which with width still the source finds height already empty
                    // and stops.
                    if (w < 16 || w > 4096) {
                        if (!heightInput.getText().toString().equals("")) {
                            heightInput.setText("");
                        }
                    }
                    else {
                        // Truncates: width 1000 with ratio 4/3 gives height 750, and 1001 also
                        // gives 750.
                        String newH = ""+(int)((double)w/aspectRatio);
                        // Writing only when the text differs stops the two watchers from looping,
                        // since setText on the other field calls syncDimensions again.
                        if (!heightInput.getText().toString().equals(newH))
                            heightInput.setText(newH);
                    }
                } catch (Exception ex) {
                    if (!heightInput.getText().toString().equals("")) {
                        heightInput.setText("");
                    }
                }
            }

            // height entered
            if (heightFocused) {
                try {
                    String text = heightInput.getText().toString();
                    if (text.equals(""))
                        return;
                    h = Integer.parseInt(text);
                    if (h < 16 || h > 4096) {
                        if (!widthInput.getText().toString().equals("")) {
                            widthInput.setText("");
                        }
                    } else {
                        // E.g. height 600 with a 1.5 ratio gives width 900.
                        String newW = ""+(int)((double)h*aspectRatio);
                        if (!widthInput.getText().toString().equals(newW))
                            widthInput.setText(newW);
                    }
                } catch (Exception ex) {
                    if (!widthInput.getText().toString().equals("")) {
                        widthInput.setText("");
                    }
                }
            }
        }
    }
}
