/*
 * Shows a modal dialog where a color is edited either as three decimal components or as a
 * six-digit hex string, keeping both forms and a preview swatch in step. Focus listeners record
 * which group the user is editing, and each text watcher acts only for its own group. Because of
 * that, when code rewrites the other group's fields, the change does not feed back. The positive
 * button revalidates the components and passes currentColor to onColorPicked; the negative button,
 * back press or outside touch lead to onCancelled. Alpha is always forced to opaque.
 */
package app.fonts;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblazo.wizardphotoeditor.R;

public abstract class ColorPickerDialog {

    Context context = null;

    /**
     * The color built from the last valid input; starts as the preselected color and is what
     * onColorPicked receives.
     */
    int currentColor = 0;
    int originalColor = 0;

    /**
     * Set by the focus listeners; at most one is true, and it decides which text watcher may
     * rebuild the color.
     */
    boolean rgbFocused = false;
    boolean hexFocused = false;

    Dialog dialog;

    View colorPreview;

    EditText redField;
    EditText greenField;
    EditText blueField;
    EditText hexField;

    public abstract void onColorPicked(int newColor);
    public abstract void onCancelled();

    public ColorPickerDialog(Context ctx, int preselectedColor) {
        this.context = ctx;
        this.originalColor = preselectedColor;
        this.currentColor = preselectedColor;

        // Overriding cancel routes back press and outside touch to onCancelled. The negative
        // button calls dismiss, which does not pass through cancel, so it calls onCancelled
        // itself.
        dialog = new Dialog(ctx) {
            @Override
            public void cancel() {
                super.cancel();
                onCancelled();
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_color_input);
        dialog.setCancelable(true);

        colorPreview = dialog.findViewById(R.id.pickedColor);

        redField = ((EditText) dialog.findViewById(R.id.etRed));
        greenField = ((EditText) dialog.findViewById(R.id.etGreen));
        blueField = ((EditText) dialog.findViewById(R.id.etBlue));
        hexField = ((EditText) dialog.findViewById(R.id.etHex));
        // The fields are filled before the watchers are attached, so this setup triggers no
        // updates.
        redField.setText("" + Color.red(preselectedColor));
        greenField.setText("" + Color.green(preselectedColor));
        blueField.setText("" + Color.blue(preselectedColor));
        hexField.setText("" + toHex(preselectedColor));
        colorPreview.setBackgroundColor(preselectedColor);
        redField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Skipped while the hex field has focus, which is when updateFromHex rewrites this
                // field.
                if(rgbFocused) {
                    updateFromRgb();
                }
            }
        });
        greenField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(rgbFocused) {
                    updateFromRgb();
                }
            }
        });
        blueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(rgbFocused) {
                    updateFromRgb();
                }
            }
        });
        hexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Skipped while an RGB field has focus, since validateRgb then rewrites the hex
                // field.
                if(hexFocused) {
                    updateFromHex();
                }
            }
        });
        redField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    rgbFocused = true;
                    hexFocused = false;
                }
            }
        });
        greenField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    rgbFocused = true;
                    hexFocused = false;
                }
            }
        });
        blueField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    rgbFocused = true;
                    hexFocused = false;
                }
            }
        });
        hexField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    rgbFocused = false;
                    hexFocused = true;
                }
            }
        });

        TextView tvNegative = dialog.findViewById(R.id.negativeButton);
        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onCancelled();
            }
        });

        TextView tvPositive = dialog.findViewById(R.id.positiveButton);
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("Range")
            @Override
            public void onClick(View view) {
                // Invalid components show a toast and keep the dialog open.
                if(!validateRgb()) {
                    return;
                }
                dialog.dismiss();
                onColorPicked(currentColor);
            }
        });

        dialog.show();
    }

    void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    void updateFromHex() {
        try {
            String text = hexField.getText().toString();
            // Empty input or input longer than six characters is ignored without a message, so the
            // color stays unchanged while typing. Other non-hex text falls into the catch and
            // shows a toast.
            if(text.length() == 0 || text.length() > 6) {
                return;
            }
            // Forces full alpha: "ff8000" parses to 0xFF8000, and the OR gives 0xFFFF8000. Shorter
            // input also works, so "80" becomes 0xFF000080.
            currentColor = Integer.parseInt(text, 16) | 0xFF000000;
            colorPreview.setBackgroundColor(currentColor);
            redField.setText("" + Color.red(currentColor));
            greenField.setText("" + Color.green(currentColor));
            blueField.setText("" + Color.blue(currentColor));
        } catch (Exception e) {
            showToast(context.getString(R.string.invalid_value));
        }
    }

    void updateFromRgb() {
        // Called for its side effects on the preview and hex field; its toasts can appear on each
        // keystroke that leaves a component invalid.
        validateRgb();
    }

    /**
     * Parses R, G and B in that order and stops at the first that is unparsable or outside 0 to
     * 255, showing a toast that names it. Only when all three pass are currentColor, the preview
     * and the hex field rebuilt.
     */
    boolean validateRgb() {
        // 256 marks a component that could not be parsed
        int red = 256;
        int green = 256;
        int blue = 256;

        try {
            red = Integer.parseInt(redField.getText().toString());
            if(red < 0 || red > 255) {
                showToast(context.getString(R.string.invalid_value) + ": 'R'");
                return false;
            }

            green = Integer.parseInt(greenField.getText().toString());
            if((green < 0 || green > 255)) {
                showToast(context.getString(R.string.invalid_value) + ": 'G'");
                return false;
            }

            blue = Integer.parseInt(blueField.getText().toString());
            if((blue < 0 || blue > 255)) {
                showToast(context.getString(R.string.invalid_value) + ": 'B'");
                return false;
            }

            currentColor = Color.argb(255, red, green, blue);

            colorPreview.setBackgroundColor(currentColor);
            hexField.setText("" + toHex(currentColor));
        } catch (Exception e) {
            // A failed parse leaves its component at 256, so these checks name the failing one.
            // With R "12" and G empty, red is 12 and green stays 256, which gives the 'G' toast.
            if(red < 0 || red > 255) {
                showToast(context.getString(R.string.invalid_value) + ": 'R'");
                return false;
            } else if(green < 0 || green > 255) {
                showToast(context.getString(R.string.invalid_value) + ": 'G'");
                return false;
            } else if(blue < 0 || blue > 255) {
                showToast(context.getString(R.string.invalid_value) + ": 'B'");
                return false;
            }
        }
        return true;
    }

    String toHex(int color) {
        // Drops alpha and pads to six digits: 0xFF00A0FF masks to 0xA0FF, which prints as "a0ff"
        // and is padded to "00a0ff".
        String ret = Integer.toHexString(color & 0x00FFFFFF);
        if(ret.length() < 6) {
            int missing = 6 - ret.length();
            for(int i=0; i<missing;i++) {
                ret = "0"+ret;
            }
        }
        return ret;
    }
}
