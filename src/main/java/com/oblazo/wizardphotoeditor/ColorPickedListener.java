/*
 * Writes the colour picked in the dialog into the gradient slot of the swatch that opened it, then
 * refreshes the swatches and preview; cancelling changes nothing.
 */
package com.oblazo.wizardphotoeditor;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickedListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
	final ColorSwatchClickListener swatchListener;

	ColorPickedListener(final ColorSwatchClickListener listener) {
		this.swatchListener = listener;
	}

	@Override
	public void onOk(final AmbilWarnaDialog dialog, final int color)
	{
		final GradientPickerDialog picker = swatchListener.picker;
		picker.style.gradientColors[swatchListener.index] = color;
		picker.updateColors();
	}

	@Override
	public void onCancel(final AmbilWarnaDialog dialog)
	{
	}
}
