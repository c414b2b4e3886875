/*
 * Shows a grid dialog listing TextStyle's built-in fonts together with the non-directory files in
 * the AppStorage directory, sorted by name. Built-in entries carry a resource id and an empty file
 * name, file entries carry -1 and the file name, and that pair is what onFontSelected receives
 * when a row is tapped. Preview bitmaps are rendered in background tasks as rows are bound and
 * cached on each FontItem. Row taps and the manager button dismiss first and then call back;
 * cancelling calls onDismissed.
 */
package com.oblazo.wizardphotoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.fonts.AppStorage;
import app.fonts.TextStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class FontPickerDialog
{
    Dialog dialog;
    ArrayList fonts = new ArrayList();

    public abstract void onDismissed();

    public abstract void onFontSelected(int resourceId, String fileName);

    public abstract void onManagerClicked();

    public FontPickerDialog(Context context)
    {
        // cancel() runs on back press or outside touch; the plain dismiss() used by row and
        // manager clicks does not reach onDismissed.
        dialog = new Dialog(context)
        {
            @Override public void cancel() {
                super.cancel();
                onDismissed();
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View content = ((MainActivity)context).inflateLayout(R.layout.dialog_font);
        dialog.setContentView(content);

        dialog.setCancelable(true);

        TextStyle textStyle = new TextStyle();

        final int fontCount = textStyle.fontCount;
        for (int i = 0; i < fontCount; i++) {
            int resId = textStyle.fontIds[i];
            String name = textStyle.fontNames[i];
            // Built-in fonts have no file name; resId alone identifies them.
            fonts.add(new FontItem(null, name, resId, ""));
        }

        File dir = new File(AppStorage.getDirectory());
        String[] fileNames = dir.list();
        for (String fileName : fileNames) {
            File f = new File(dir, fileName);
            boolean isDirectory = f.isDirectory();
            if (!isDirectory) {
                // Both spellings of the extension are removed only from the displayed name; the
                // unchanged fileName is kept for loading.
                String name = fileName.replace(".ttf", "").replace(".TTF", "");
                fonts.add(new FontItem(null, name, -1, fileName));
            }
        }

        // sort

        Collections.sort(fonts, new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((FontItem)o1, (FontItem)o2);
            }

            public int compareItems(FontItem o1, FontItem o2)
            {
                String name1 = o1.name;
                String name2 = o2.name;

                // Ties under case-insensitive order fall back to case-sensitive order, so "Arial"
                // sorts before "arial" because 'A' precedes 'a'.
                int cmp = String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
                if (cmp != 0)
                    return cmp;
                return o1.name.compareTo(o2.name);
            }
        });

        View btnFontManager = dialog.findViewById(R.id.llFontManager);
        btnFontManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onManagerClicked();
            }
        });


        // The adapter holds the same fonts list, so previews cached on its items survive scrolling
        // and rebinding.
        final FontAdapter adapter = new FontAdapter(context, R.layout.dialog_font_row_grid, fonts);
        GridView gridview = (GridView) dialog.findViewById(R.id.gridViewFonts);
        gridview.setAdapter(adapter);

        dialog.show();

    }

    public class FontItem
    {
        public Bitmap preview;
        public String name;
        public int resourceId;
        public String fileName;

        public FontItem(Bitmap bitmap, String name, int resourceId, String fileName)
        {
            this.preview = bitmap;
            this.name = name;
            this.resourceId = resourceId;
            this.fileName = fileName;
        }
    }



    /**
     * Binds FontItems to recycled grid rows, keeping a holder in each row's tag to skip repeated
     * view lookups and to record which item the row currently shows.
     */
    public class FontAdapter extends ArrayAdapter
    {
        Context context;
        int layoutId;
        ArrayList items = new ArrayList();

        public FontAdapter(Context context, int layoutId, ArrayList objects)
        {
            super(context, layoutId, objects);
            this.layoutId = layoutId;
            this.context = context;
            items = objects;
        }

        //returns the view for a specific item on the list
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            // Only new rows are inflated and given a holder; recycled rows keep theirs.
            if(row == null)
            {
                row = ((MainActivity)context).inflateLayout(layoutId);

                ImageView image = (ImageView)row.findViewById(R.id.item_image);
                TextView text = (TextView)row.findViewById(R.id.item_text);
                row.setTag(new FontRowHolder(image, text));
            }
            final FontRowHolder holder = (FontRowHolder)row.getTag();

            final FontItem item = (FontItem)items.get(position);
            // Recording the bound item lets the background callback check that the row still
            // belongs to this font.
            holder.item = item;
            // The preview is drawn off the UI thread and stored on the item, so later binds of the
            // same item reuse it.
            if (item.preview == null) {
                new ProgressTask()
                {
                    @Override
                    protected Integer doInBackground(String... params)
                    {
                        item.preview = new TextStyle().createFontPreview(context, item.resourceId, item.fileName);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Integer result)
                    {
                        // The row may have been recycled for another font meanwhile.
                        if (holder != null && holder.item == item && holder.image != null && item != null && item.preview != null) {
                            holder.image.setImageBitmap(item.preview);
                        }
                    }
                }.attachContext(context);
            }
            if (item.preview != null)
                holder.image.setImageBitmap(item.preview);
            // A row recycled from another font shows nothing until this preview is ready.
            else holder.image.setImageBitmap(null);

            holder.text.setText(item.name);

            // The listener is replaced on every bind so a recycled row selects the font it now
            // shows.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onFontSelected(item.resourceId, item.fileName);
                }
            });

            return row;
        }

        /**
         * item is the only field that changes after creation; image and text stay fixed for the
         * row.
         */
        private class FontRowHolder
        {
            final ImageView image;
            final TextView text;
            FontItem item;

            public FontRowHolder(ImageView image, TextView textView)
            {
                this.image = image;
                this.text = textView;
            }
        }
    }



}
