/*
 * Opens a colour picker seeded with one slot's current gradient colour; index ties the click to
 * the slot that ColorPickedListener later writes.
 */
package com.oblazo.wizardphotoeditor;

import android.view.View;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorSwatchClickListener implements View.OnClickListener {
	final GradientPickerDialog picker;
	final int index;

	ColorSwatchClickListener(final GradientPickerDialog picker, final int index) {
		this.picker = picker;
		this.index = index;
	}

	@Override
	public void onClick(final View v)
	{
		final int initialColor = picker.style.gradientColors[index];
		new AmbilWarnaDialog(picker.dialog.getContext(), initialColor, new ColorPickedListener(this)).show();
	}
}
