/*
 * Lets the user edit a text style's gradient: up to five swatch colours, a count kept between 2
 * and 5, rotation, and a grid of preset colour sets. Every change goes to a separate TextStyle and
 * is followed by updateColors, which refreshes the swatches, count label and preview. That style
 * reaches onConfirm only through the positive button; the negative button and a dialog cancel both
 * end in onCancel.
 */
package com.oblazo.wizardphotoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.fonts.TextStyle;

import java.util.ArrayList;

public abstract class GradientPickerDialog {
	Dialog dialog;
	TextStyle style;
	public abstract void onConfirm(TextStyle textStyle);
	public abstract void onCancel();
	FrameLayout[] colorViews = new FrameLayout[5];

	public GradientPickerDialog(Context context, TextStyle source) {
		// Save style
		style = new TextStyle();
		// Loads a new TextStyle from source's JSON form, and every edit goes to this instance
		// rather than to source.
		style.fromJson(source.toJson());
		// Build dialog
		dialog = new Dialog(context) {
			@Override
			public void cancel() {
				super.cancel();
				onCancel();
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // The context must be a MainActivity, which inflates the layout.
	    View layout = ((MainActivity) context).inflateLayout(R.layout.dialog_text_gradient);
	    dialog.setContentView(layout);
	    dialog.setCancelable(true);
		colorViews[0] = (FrameLayout) layout.findViewById(R.id.gradient_color_0);
		colorViews[1] = (FrameLayout) layout.findViewById(R.id.gradient_color_1);
		colorViews[2] = (FrameLayout) layout.findViewById(R.id.gradient_color_2);
		colorViews[3] = (FrameLayout) layout.findViewById(R.id.gradient_color_3);
		colorViews[4] = (FrameLayout) layout.findViewById(R.id.gradient_color_4);
	    // Display negative button
		TextView button = (TextView) dialog.findViewById(R.id.negativeButton);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
    			onCancel();
            }
        });
		button = (TextView) dialog.findViewById(R.id.positiveButton);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
    			onConfirm(style);
            }
        });
		dialog.findViewById(R.id.gradientColorMinus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The count stays within 2..5. Colours beyond the count remain in gradientColors,
            	// so pressing plus shows the hidden slot's earlier colour again.
            	if (style.gradientColorsCount > 2) {
            		style.gradientColorsCount--;
            		updateColors();
            	}
            }
        });
		dialog.findViewById(R.id.gradientColorPlus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (style.gradientColorsCount < 5) {
            		style.gradientColorsCount++;
            		updateColors();
            	}
            }
        });
		dialog.findViewById(R.id.ivRotateGradient).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				style.rotateGradient();
	            updateColors();
            }
        });
		for (int i = 0; i < 5; i++)
			setupColorView(i);
		// Configure grid view
		GridView gridView = (GridView) dialog.findViewById(R.id.gridViewGradients);
		// One placeholder per preset colour set; the null bitmap makes the adapter render that
		// preview on first display. items is a field initialised before this body runs, so it is
		// already non-null here.
		for (int i = 0, n = style.colorSets.size(); i < n; i++)
			items.add(new GradientItem(i, null));
		GradientAdapter adapter = new GradientAdapter(context, R.layout.dialog_text_gradient_grid_item, items);
		gridView.setAdapter(adapter);
        dialog.show();
        updateColors();
	}

	public class GradientItem {
		public int index;
		public Bitmap bitmap;
        public GradientItem(int index, Bitmap bitmap) {
			this.index = index;
			this.bitmap = bitmap;
		}
	}
	ArrayList items = new ArrayList();

	/**
	 * Recycles rows through a ViewHolder, renders missing preset previews through a ProgressTask,
	 * and loads the tapped preset into the edited style.
	 */
	public class GradientAdapter extends ArrayAdapter {
        Context context;
        ArrayList items = new ArrayList();
        int layoutId;

        public GradientAdapter(Context context, int layoutId, ArrayList items) {
            super(context, layoutId, items);
            this.layoutId = layoutId;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (convertView == null) {
                row = ((MainActivity) context).inflateLayout(layoutId);
                ImageView imageView = (ImageView) row.findViewById(R.id.item_image);
                holder = new ViewHolder(imageView);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Get deferred bitmap
            final GradientItem item = (GradientItem) items.get(position);
            // Recording the item on the holder lets the finished task check that the row still
            // shows it.
            holder.item = item;
            if (item.bitmap == null) {
            	// Renders the preset from a fresh TextStyle, so the edited style is untouched. The
            	// bitmap is stored on the item and reused by later calls.
            	new ProgressTask() {
                  @Override
                  protected Integer doInBackground(String... args) {
					TextStyle presetStyle  = new TextStyle();
					presetStyle.loadColorSet(position);
					item.bitmap = presetStyle.createGradientBitmap();
                    return null;
                  }

        		  @Override
        		    protected void onPostExecute(Integer param)
        		    {
								  // The row may have been recycled for another preset meanwhile.
								  if (holder != null && holder.item == item && holder.image != null && item != null && item.bitmap != null)
									  holder.image.setImageBitmap(item.bitmap);
                        		}
                }.attachContext(context);
            }
            // Fetch image
            if (item.bitmap != null)
            	holder.image.setImageBitmap(item.bitmap);
            // A row recycled from another preset shows nothing until this preview is ready.
            else holder.image.setImageBitmap(null);

            // Link to listener
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
    				// Replaces the edited colours with preset position and refreshes; confirming
    				// still requires the positive button.
    				style.loadColorSet(position);
    	            updateColors();
                }
            });
            return row;
        }
        private class ViewHolder {
        	final ImageView image;
        	GradientItem item;
            public ViewHolder(ImageView image) {
                this.image = image;
            }
        }
    }
	/**
	 * Updates all five swatches: with count 3, slots 0 to 2 are shown and slots 3 and 4 are GONE
	 * but keep their colours. The preview bitmap is rebuilt on every call.
	 */
	void updateColors() {
		int colorCount = style.gradientColorsCount;
		for (int i = 0; i < 5; i++) {
			colorViews[i].setBackgroundColor(style.gradientColors[i]);;
			colorViews[i].setVisibility(i < colorCount ? View.VISIBLE : View.GONE);
		}
		TextView tv = (TextView) dialog.findViewById(R.id.gradient_colors_count);
		tv.setText(""+colorCount);
		ImageView iv = (ImageView) dialog.findViewById(R.id.gradient_preview);
		iv.setImageBitmap(style.createGradientBitmap());
	}
	/**
	 * Finds the swatch by the same ids as colorViews and binds a listener carrying slot i, through
	 * which a picked colour is written back.
	 */
	void setupColorView(int i) {
		int[] colorIds = {
				R.id.gradient_color_0,
				R.id.gradient_color_1,
				R.id.gradient_color_2,
				R.id.gradient_color_3,
				R.id.gradient_color_4};
		View swatch = dialog.findViewById(colorIds[i]);
		swatch.setBackgroundColor(style.gradientColors[i]);
		swatch.setOnClickListener(new ColorSwatchClickListener(this, i));
	}
}
