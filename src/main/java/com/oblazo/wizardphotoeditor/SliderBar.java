/*
 * Builds a labelled SeekBar inside the given LinearLayout and maps its 0-based progress onto the
 * signed range minVal..maxVal. Type 1 puts a text row with min, current and max values above a
 * full-width bar; type 2 puts the label left of the bar in one row of the given width, sizing the
 * label to the widest of sliderNames. Every progress change updates value and the label, then
 * calls onValueChanged; releasing the thumb calls onValueCommitted. The short constructor picks
 * type 2 with the label as its only name.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

// Sliding bar


public abstract class SliderBar
{
    LinearLayout row;
    TextView labelText;
    SeekBar seekBar;
    TextView minText, maxText;
    String label;
    int value;
    /**
     * Lets the anonymous listener reach this instance's value and callbacks.
     */
    SliderBar self = this;

    SliderBar(LinearLayout parentLayout, int width, int textSize, String label, int minVal, int maxVal, int value)
    {
        this(2, new String[]{label}, parentLayout, width, textSize, label, minVal, maxVal, value);
    }

    SliderBar(int type, String[] sliderNames, LinearLayout parentLayout, int width, int textSize, String label, int minVal, int maxVal, int value)
    {
        this.label = label;
        Context context = parentLayout.getContext();
        int txWidth;

        if (type == 1) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            parentLayout.addView(row);

            minText = new TextView(context);
            minText.setTextColor(Color.GRAY);
            minText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize);
            // Min and max labels take a quarter of the width each, and the centred label the
            // remaining half.
            txWidth = width/4;
            minText.setWidth(txWidth);
            minText.setGravity(Gravity.LEFT |Gravity.CENTER_VERTICAL);
            minText.setText(""+formatSigned(minVal));
            this.value = value;
            labelText = new TextView(context);
            labelText.setTextColor(Color.GRAY);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize);
            labelText.setWidth(width/2);
            labelText.setGravity(Gravity.CENTER);
            updateLabel();

            maxText = new TextView(context);
            maxText.setTextColor(Color.GRAY);
            maxText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize);
            maxText.setWidth(txWidth);
            maxText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            maxText.setText("" + formatSigned(maxVal));

            row.addView(minText);
            row.addView(labelText);
            row.addView(maxText);

            seekBar = new SeekBar(context);
            // Progress runs from 0 to maxVal-minVal; e.g. a -100..100 range gives max 200, and
            // value 25 starts at progress 125.
            seekBar.setMax(maxVal - minVal);
            seekBar.setProgress(value - minVal);

            parentLayout.addView(seekBar);
        } else if (type == 2) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                    width, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(param);
            parentLayout.addView(row);


            int padSize = dpToPx(parentLayout, 8);

            labelText = new TextView(context);
            labelText.setPadding(padSize, 0, 0,0);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize);
            // The label width is the widest name with a sample value plus the left padding, so
            // sliders built with the same sliderNames line up their bars.
            int labelWidth = measureLabelWidth(labelText, sliderNames)+padSize;
            param = new ViewGroup.LayoutParams(
                    labelWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            labelText.setLayoutParams(param);
            labelText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            labelText.setTextColor(Color.GRAY);

            row.addView(labelText);

            this.value = value;
            updateLabel();

            LinearLayout rowSlider = new LinearLayout(context);
            // The bar gets what is left after the label and one more padding width.
            param = new ViewGroup.LayoutParams(
                    width-labelWidth-padSize, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowSlider.setLayoutParams(param);
            row.addView(rowSlider);

            seekBar = new SeekBar(context);
            seekBar.setMax(maxVal - minVal);
            seekBar.setProgress(value - minVal);

            param = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            seekBar.setLayoutParams(param);


            rowSlider.addView(seekBar);
        }


        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
                        // Progress is shifted back, so progress 125 on a -100..100 slider sets
                        // value 25; fromUser is not checked, so programmatic progress changes also
                        // reach onValueChanged.
                        self.value = minVal + progress;
                        updateLabel();
                        self.onValueChanged();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        self.onValueCommitted();
                    }
                }
        );
    }

    public int dpToPx(View view, int dp)
    {
        Context context = view.getContext();
        // E.g. 8 dp becomes 16 px on a display with density 2.0; the cast truncates any fraction.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return px;
    }

    /**
     * Positive values get an explicit plus, so labels read +5, -5 and 0.
     */
    String formatSigned(int v)
    {
        if (v > 0)
            return "+"+v;
        if (v < 0)
            return ""+v;
        return "0";
    }

    void updateLabel()
    {
        labelText.setText(label+": "+formatSigned(value));
    }

    public View getRow()
    {
        return row;
    }

    abstract void onValueChanged();

    abstract void onValueCommitted();

    /**
     * Measures each name followed by ": +999" with the label's paint and keeps the widest, never
     * less than 1 px.
     */
    int measureLabelWidth(TextView tv, String[] sliderNames)
    {
        int maxWidth = 1;
        for (int i=0; i < sliderNames.length; i++) {
            String sample = sliderNames[i]+": +999";
            Paint paint = tv.getPaint();
            float width = paint.measureText(sample);
            if (width > maxWidth)
                maxWidth = (int)width;
        }
        return maxWidth;
    }
}
