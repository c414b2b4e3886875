/*
 * Builds a fixed-size scrollable strip of generated caption bitmaps: a FrameLayout root holds a
 * horizontal or vertical scroll view around a LinearLayout container. Items go either straight
 * into the container or into StripRow sub-rows that are added to it. Each item gets a
 * StripClickListener that reports clicks to the MainActivity context and to the subclass's
 * onItemClick. initLayout must run before anything is added, which both constructors ensure.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public abstract class ScrollableImageStrip {

    /**
     * Creating a row appends it to the container at once, so it appears after whatever was added
     * before it.
     */
    class StripRow {
        LinearLayout row;
        public StripRow(){
            this.row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(row);
        }
    }


    Context context;

    FrameLayout root;

    HorizontalScrollView horizontalScroll;

    ScrollView verticalScroll;

    LinearLayout container;

    int orientation;

    int stripHeight;
    int stripWidth;

    int paddingStart;
    int paddingEnd;

    /**
     * StripRow objects in creation order; rowId arguments and row indexes in click listeners refer
     * to positions here.
     */
    ArrayList rows = new ArrayList<>();

    /**
     * Passed unchanged to BitmapUtils.createFramedCaptionBitmap for every item.
     */
    int sizeMode;

    int align = BitmapUtils.ALIGN_CENTER;

    private int itemCount = 0;

    void addSpacer(float frac){
        addSpacerAt( frac, -1);
    }

    /**
     * The spacer's size along the strip is frac of the strip's length, and across it the strip
     * minus both paddings, e.g. stripWidth 1000 and frac 0.025 give a 25-pixel gap. A rowId of -1
     * adds it to the container, and any other value adds it to that row.
     */
    void addSpacerAt(float frac, int rowId){
        boolean horizontal = (orientation == LinearLayout.HORIZONTAL);
        int spacerWidth = (horizontal ? ((int) (stripWidth * frac)) : stripWidth - paddingStart - paddingEnd);
        int spacerHeight = horizontal ? stripHeight - paddingStart - paddingEnd :  ((int) (frac * stripHeight));
        // Zero sizes are raised to 1 pixel, so a tiny frac still yields a view.
        if( spacerWidth == 0 ) spacerWidth = 1;
        if( spacerHeight == 0 ) spacerHeight = 1;
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(spacerWidth, spacerHeight);
        View view = new View(context);
        view.setLayoutParams(frameLayoutParams);
        if( rowId == -1 ) container.addView(view);
        else{
            StripRow stripRow = (StripRow) rows.get( rowId );
            stripRow.row.addView(view);
        }
    }

    ImageView addImage(int position, Bitmap bitmap, int fill, float frac, boolean selected, String caption, int captionSize, float textFrac) {
        return addImageWithOverlay( position, bitmap, fill, null, frac, selected, caption, captionSize, textFrac, -1);
    }

    ImageView addImageAt(int position, Bitmap bitmap, int fill, float frac, boolean selected, String caption, int captionSize, float textFrac, int modeId) {
        return addImageWithOverlay( position, bitmap, fill, null, frac, selected, caption, captionSize, textFrac, modeId);
    }

    ImageView addImageWithOverlay(int position, Bitmap bitmap, int fill, Bitmap overlay, float frac, boolean selected, String caption, int captionSize, float textFrac, int modeId) {
        return addImageView( false, -1, position, bitmap, fill, overlay, frac, selected, caption, captionSize, textFrac, modeId);
    }

    /**
     * A cell is textFrac of the strip's length along the scroll axis and fills the space between
     * paddings across it. For example, stripWidth 1080, textFrac 0.2, stripHeight 300 and paddings
     * 10 and 10 give 216x280; frac only goes to the bitmap builder.
     */
    ImageView addImageView(boolean newRow, int rowId, int position, Bitmap bitmap, int fill, Bitmap overlay, float frac, boolean selected, String caption, int captionSize, float textFrac, int modeId) {
        boolean horizontal = (orientation == LinearLayout.HORIZONTAL);
        int cellWidth = (horizontal ? ((int) (stripWidth * textFrac)) : stripWidth - paddingStart - paddingEnd);
        int cellHeight = horizontal ? stripHeight - paddingStart - paddingEnd :  ((int) (stripHeight * textFrac));
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(cellWidth, cellHeight);
        ImageView imageView = new ImageView(context);

        Bitmap bitmapNew = BitmapUtils.createFramedCaptionBitmap( bitmap, align, cellWidth, cellHeight, frac, caption, sizeMode, captionSize, fill, overlay, selected, true);

        // The context must be a MainActivity for this cast; items it reports as new get a badge
        // drawn into the generated bitmap.
        if( ((MainActivity) context).isNewItem(modeId) ) applyBadge( bitmapNew );

        imageView.setLayoutParams(frameLayoutParams);
        imageView.setImageBitmap(bitmapNew);
        // With newRow the item goes into the container and a fresh StripRow follows it, so that
        // row belongs to this item.
        if( newRow ) {
            container.addView(imageView);
            rows.add( new StripRow() );
        }
        else if( rowId == -1 ) container.addView( imageView );
        else {
            StripRow row = (StripRow) rows.get( rowId );
            row.row.addView( imageView );
        }
        // For a newRow item this is the row just created; otherwise it is the last row, or -1 when
        // there are no rows.
        int currRowId = rows.size() - 1;
        imageView.setOnClickListener(new StripClickListener( this, newRow, currRowId, imageView, modeId, position));
        itemCount++;
        return imageView;
    }

    void applyBadge( Bitmap bitmap ){
        Bitmap topLeftBadge = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_new );
        BitmapUtils.drawCornerInset( bitmap, topLeftBadge );
    }

    /**
     * Rebuilds an existing item's bitmap with the width from stripWidth times textFrac and the
     * height from stripHeight minus paddings; allowZoom is forwarded, whereas addImageView always
     * passes true.
     */
    void updateImage( ImageView imageView, Bitmap bitmap, boolean allowZoom, int fill, Bitmap overlay, float frac, boolean selected, String caption, int captionSize, float textFrac, int modeId){
        int cellWidth = ((int) (stripWidth * textFrac));
        int cellHeight = stripHeight - paddingStart - paddingEnd;
        Bitmap bitmapNew = BitmapUtils.createFramedCaptionBitmap( bitmap, align, cellWidth, cellHeight, frac, caption, sizeMode, captionSize, fill, overlay, selected, allowZoom);
        if( ((MainActivity) context).isNewItem(modeId) ) applyBadge( bitmapNew );
        imageView.setImageBitmap(bitmapNew);
    }

    public abstract void onItemClick(int pos);

    void initLayout(int orientation, Context context, int stripWidth, int stripHeight, int paddingStart, int paddingEnd, int sizeMode ){
        this.orientation = orientation;
        this.context = context;
        this.stripWidth = stripWidth;
        this.stripHeight = stripHeight;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        this.sizeMode = sizeMode;
        this.root = new FrameLayout( context );
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(stripWidth, stripHeight);
        root.setLayoutParams(frameLayoutParams);
        this.container = new LinearLayout(context);
        container.setOrientation(orientation);
        // Padding goes across the scroll axis: top and bottom for horizontal strips, left and
        // right for vertical ones.
        if (orientation == LinearLayout.HORIZONTAL) {
            horizontalScroll = new HorizontalScrollView(context);
            horizontalScroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView( horizontalScroll );
            container.setPadding(0, paddingStart, 0, paddingEnd);
            horizontalScroll.addView(container);
        } else {
            verticalScroll = new ScrollView(context);
            verticalScroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView( verticalScroll );
            container.setPadding(paddingStart, 0, paddingEnd, 0);
            verticalScroll.addView(container);
        }
    }

    View getRootView(){
        return root;
    }

    /**
     * pos is passed straight through as a pixel scroll offset.
     */
    void scrollToItem( int pos ){
        scrollToPosition( pos, 0);
    }

    // scrolls to the position, then back to the start shortly afterwards
    void scrollToPosition( final int pos, int delayMs ){
        // The forward scroll fires 1 ms after delayMs and the return to 0 at 200 ms after it.
        // Errors from either scroll are ignored.
        new DelayedTask( delayMs + 1 ){
            @Override
            void onDelayElapsed() {
                try {
                    if (orientation == LinearLayout.HORIZONTAL) horizontalScroll.smoothScrollTo(pos, 0);
                    else verticalScroll.smoothScrollTo(0, pos);
                } catch( Exception ex ){}
            }
        };
        new DelayedTask( delayMs + 200 ){
            @Override
            void onDelayElapsed() {
                try {
                    if (orientation == LinearLayout.HORIZONTAL) horizontalScroll.smoothScrollTo(0, 0);
                    else verticalScroll.smoothScrollTo(0, 0);
                } catch( Exception ex ){}
            }
        };
    }

    /**
     * Replaces the root's layout params with the same size plus left and top margins.
     */
    void setOffset( int x, int y ){
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(stripWidth, stripHeight);
        frameLayoutParams.setMargins(x, y, 0, 0);
        root.setLayoutParams(frameLayoutParams);
    }

    ScrollableImageStrip(int orientation, Context context, int stripWidth, int stripHeight, int paddingStart, int paddingEnd, int sizeMode){
        initLayout( orientation, context, stripWidth, stripHeight, paddingStart, paddingEnd, sizeMode );
    }

    /**
     * Defaults to a horizontal strip.
     */
    ScrollableImageStrip( Context context, int stripWidth, int stripHeight, int paddingStart, int paddingEnd, int sizeMode){
        initLayout( LinearLayout.HORIZONTAL, context, stripWidth, stripHeight, paddingStart, paddingEnd, sizeMode );
    }

}
