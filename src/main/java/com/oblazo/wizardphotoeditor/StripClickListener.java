/*
 * Click handler for one strip item. For items that start a row, it shows only that item's row and
 * then scrolls to the item. It then passes mode to the MainActivity context and clickIndex to the
 * strip's onItemClick, in that order.
 */
package com.oblazo.wizardphotoeditor;

import android.os.Handler;
import android.view.View;

class StripClickListener implements View.OnClickListener {
    int mode, clickIndex;
    final boolean newRow;
    final int rowIndex;
    final View view;
    final ScrollableImageStrip strip;

    StripClickListener(ScrollableImageStrip strip, boolean newRow, int rowIndex, View view, int mode, int clickIndex ){
        this.strip = strip;
        this.newRow = newRow;
        this.rowIndex = rowIndex;
        this.view = view;
        this.mode = mode;
        this.clickIndex = clickIndex;
    }

    @Override
    public void onClick(View view) {
        if( newRow ){
            // show only the row belonging to the clicked item
            for( int i = 0; i < strip.rows.size(); i++ ){
                ScrollableImageStrip.StripRow row = (ScrollableImageStrip.StripRow) strip.rows.get( i );
                if( i == rowIndex ) row.row.setVisibility( View.VISIBLE );
                else row.row.setVisibility( View.GONE );
            }
            // Posted rather than run directly, so the scroll happens on a later message loop pass
            // after the visibility changes above.
            Handler handler = new Handler();
            handler.post( new ScrollToViewRunnable( this ) );
        }
        ((MainActivity) strip.context).onStripItemClick(mode);
        strip.onItemClick(clickIndex);
    }
}
