/*
 * Posted by StripClickListener to smoothly scroll its strip so the clicked view's left edge, or
 * top edge in vertical strips, sits at the scroll start.
 */
package com.oblazo.wizardphotoeditor;

import android.widget.LinearLayout;

class ScrollToViewRunnable implements Runnable {

    final StripClickListener listener;

    ScrollToViewRunnable( StripClickListener listener ){
        this.listener = listener;
    }

    @Override
    public void run() {
        if( listener.strip.orientation == LinearLayout.HORIZONTAL )  listener.strip.horizontalScroll.smoothScrollTo(listener.view.getLeft(), 0);
        else listener.strip.verticalScroll.smoothScrollTo(0, listener.view.getTop());
    }
}
