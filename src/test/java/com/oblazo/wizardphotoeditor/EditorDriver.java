/*
 * Holds one Robolectric-built MainActivity and gives tests user-level steps: clicks, menu presses,
 * picking a picture through a faked picker result, slider moves and raw multi-touch events. Each
 * step that changes the activity ends in idle(), which pumps the main looper until the activity
 * reports it is not busy and draws a frame, so callers can read state as soon as the step returns.
 * views() walks the view tree to find controls, and screenshot() renders the decor view. The
 * constructor clears FileProvider's static cache before it builds the activity.
 */
package com.oblazo.wizardphotoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Drives MainActivity as a user would: start, accept the EULA, open a picture, press OK. */
public class EditorDriver {

    public final MainActivity activity;

    public EditorDriver() {
        forgetFileProviderRoots();
        // setup() takes the activity through creation to a resumed, visible state, so its views
        // exist before the first idle.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** FileProvider keeps its roots in a static cache, which would point at an earlier test's folders. */
    static void forgetFileProviderRoots() {
        try {
            // Reads the private static field by reflection; if the field is missing, the
            // constructor fails with a RuntimeException.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map) cache.get(null)).clear();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the tool slider whose label is label to value. */
    public void slide(String label, int value) {
        // Matches a label that starts with the given text and a colon, so "Size" finds "Size: 12".
        // The first match wins, and get(0) throws when nothing matches.
        TextView labelView = views(activity.toolOptions, TextView.class, view -> view.getText().toString().startsWith(label + ":")).get(0);
        ViewGroup row = (ViewGroup) labelView.getParent();
        // Relies on the row layout: the label's parent row has a container as its second child,
        // and the SeekBar is that container's first child. Any other layout throws a
        // ClassCastException.
        SeekBar bar = (SeekBar) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        // Only the progress change is reported; the stop-tracking callback a real drag ends with
        // is never called.
        bar.setProgress(value);
    }

    /** The views of type under view, itself included, that match, in the order they are drawn. */
    static <T extends View> List<T> views(View view, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        // The view is added before its children, and children follow in index order, so the result
        // is a pre-order walk.
        if (type.isInstance(view) && match.test(type.cast(view))) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type, match));
        return found;
    }

    /** Runs the main looper until no background task is left, then draws a frame as a screen would. */
    public void idle() {
        settle();
        // Drawing runs layout and draw-time work, which can post new tasks; the second settle runs
        // those tasks.
        screenshot();
        settle();
    }

    private void settle() {
        // Runs at most 2000 rounds, each advancing 20 ms of looper time and sleeping at least 5
        // ms. If the activity never settles, it returns after roughly 10 s without failing.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checks both the activity's own busy flag and the queue. The short sleep gives a
            // worker thread time to post its result, idle() runs that result, and busy is checked
            // again because the result may start more work.
            if (!activity.isBusy() && shadowOf(Looper.getMainLooper()).isIdle()) {
                try { Thread.sleep(5); } catch (InterruptedException e) { }
                shadowOf(Looper.getMainLooper()).idle();
                if (!activity.isBusy()) return;
            }
            try { Thread.sleep(5); } catch (InterruptedException e) { }
        }
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public void acceptEula() {
        click(R.id.iAgreeBtn);
    }

    /** Picks the file in the picture picker, as the picker app would hand it back. */
    public void pickPicture(File file) {
        // Starts the picker through the activity's open handler with no view. The started intent
        // is then taken back and answered with RESULT_OK and a file Uri.
        activity.openPicture(null);
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivity();
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    public void pressMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Opens the picture and accepts the picture screen as it comes. */
    public void openPicture(File file) {
        pickPicture(file);
        // Pressing action_ok accepts the picture screen, which brings up the editor.
        pressMenu(R.id.action_ok);
    }

    public static File writePicture(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Sends view one touch event whose pointers have the given ids, at x, y pairs in order. For
     * ACTION_POINTER_DOWN and ACTION_POINTER_UP, index names the pointer that goes down or up.
     */
    static void touch(View view, int action, int index, int[] ids, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index goes into the action's high byte, so ACTION_POINTER_DOWN (5) with
        // index 1 becomes 5 | 1 << 8 = 0x105. xy must hold two values per id, and both times are
        // set to now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Draws the activity's window into a bitmap. */
    public Bitmap screenshot() {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the root's laid-out size, so this depends on the window having been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Black shows wherever the window draws nothing, instead of transparent pixels.
        bitmap.eraseColor(Color.BLACK);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
