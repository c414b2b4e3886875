/*
 * Exercises the editor activity through EditorDriver, covering the EULA gate, opening and sizing
 * pictures, history, camera capture, saving and sharing, and settings. Each test builds a fresh
 * driver and, except the launch test, accepts the EULA first, because the start screen and tools
 * only appear after that. Pictures are small generated files in a TemporaryFolder, and the
 * assertions read the activity's fields and stored preferences directly. Size expectations follow
 * from a 300 by 200 source and the 1200 pixel maximum side.
 */
package com.oblazo.wizardphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.fonts.CrashLogger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns an editor that is already past the EULA, the state every test except the launch test
     * starts from.
     */
    EditorDriver startEditor() {
        EditorDriver driver = new EditorDriver();
        driver.acceptEula();
        return driver;
    }

    /**
     * The picture is 300 by 200 and all one colour, so any pixel shows whether the right picture
     * was loaded.
     */
    File picture(int color) throws Exception {
        return EditorDriver.writePicture(folder.newFile(), 300, 200, color);
    }

    /** Opens the picture, then changes the aspect and size on the picture screen before OK. */
    void openWith(EditorDriver driver, File file, int... clicks) {
        // Each id is first looked up as a view on the picture screen; a match is taken as an
        // aspect button and anything else as a menu item, so one list can mix both.
        driver.pickPicture(file);
        for (int id : clicks) {
            View aspect = driver.activity.findViewById(id);
            if (aspect != null) driver.activity.selectAspect(aspect);
            else driver.pressMenu(id);
            // Idling after each choice lets the picture screen apply the change before the next
            // one.
            driver.idle();
        }
        driver.pressMenu(R.id.action_ok);
    }

    @Test
    public void launchShowsTheEulaFirstThenTheStartScreen() {
        EditorDriver driver = new EditorDriver();
        MainActivity activity = driver.activity;
        // The activity stores itself in the static MainActivity.context while it is being created.
        assertEquals(activity, MainActivity.context);
        assertNotNull(activity.findViewById(R.id.tvEULA));
        assertEquals(View.GONE, activity.mainControls.getVisibility());
        // Creating the activity installs CrashLogger as the default handler for uncaught
        // exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger);
        assertFalse(PremiumHelper.isPremium);

        driver.acceptEula();
        assertEquals(View.VISIBLE, activity.startScreen.getVisibility());
        assertEquals(View.VISIBLE, activity.mainControls.getVisibility());
        // Acceptance is saved in the "settings" preferences, and launch_count reaches 1 only after
        // that.
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("eulaAccepted", false));
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

        // Before a picture is open, the tools that work on one do nothing.
        for (int id : new int[] {R.id.btnStickers, R.id.btnOverlays, R.id.btnBorders, R.id.btnPaint, R.id.btnRedEye})
            driver.click(id);
        // These starters are called with a null view and no open picture; the check below shows
        // that none of them adds tool options or leaves the start screen.
        activity.startText(null);
        activity.startCaption(null);
        activity.startPictureOverlay(null);
        activity.startFramedShape(null);
        assertEquals(0, activity.toolOptions.getChildCount());
        assertEquals(View.VISIBLE, activity.startScreen.getVisibility());
    }

    @Test
    public void openedPictureBecomesTheFirstHistoryEntry() throws Exception {
        EditorDriver driver = startEditor();
        driver.openPicture(picture(Color.RED));
        MainActivity activity = driver.activity;
        assertTrue(activity.pictureReady);
        // A 300 by 200 picture is scaled to a longest side of 1200, giving 1200 by 800, so (600,
        // 400) is its centre.
        assertEquals(1200, activity.pictureMaxSide);
        assertEquals(1, activity.historyEntries.size());
        assertEquals(0, activity.historyPosition);
        // The first history entry is also written to a file, which is what undo loads back.
        assertTrue(new File(activity.getHistoryPath(0)).exists());
        assertEquals(Color.RED, activity.workingBitmap.getPixel(600, 400));
        assertEquals(View.VISIBLE, activity.superImageView.getVisibility());
        assertEquals(View.GONE, activity.startScreen.getVisibility());
    }

    @Test
    public void pictureScreenAspectAndResolutionShapeThePicture() throws Exception {
        EditorDriver driver = startEditor();
        openWith(driver, picture(Color.BLUE), R.id.mItemAspect2_3, R.id.action_resolution_s);
        // With a 2:3 aspect and the small resolution, the height is 800 and the width is 800 × 2 /
        // 3 = 533.3, truncated to 533.
        assertEquals(533, driver.activity.pictureBitmap.getWidth());
        assertEquals(800, driver.activity.pictureBitmap.getHeight());

        // "Original" after a quarter turn takes the turned picture's shape.
        driver.pickPicture(picture(Color.BLUE));
        // A pinch zooms about the point between the fingers: the picture point there stays there.
        ImageViewForPictureLoadRotateCrop crop = driver.activity.findViewById(R.id.ivRotateCrop);
        // The focus sits at 30% of the width to show that zoom keeps the point under the fingers
        // even away from the centre.
        float x = crop.getWidth() * .3f, y = crop.getHeight() * .5f;
        Matrix toView = new Matrix(crop.matrix), fromView = new Matrix();
        toView.postConcat(crop.getViewMatrix());
        // The inverse of the picture matrix followed by the view matrix maps the view point back
        // to a picture point.
        toView.invert(fromView);
        float[] point = {x, y};
        fromView.mapPoints(point);
        float zoom = crop.getMatrixScale(crop.matrix);
        EditorDriver.touch(crop, MotionEvent.ACTION_DOWN, 0, new int[] {0}, x - 100, y);
        EditorDriver.touch(crop, MotionEvent.ACTION_POINTER_DOWN, 1, new int[] {0, 1}, x - 100, y, x + 100, y);
        // The fingers spread from 200 px apart to 600 px, a threefold pinch, so the scale check
        // below allows for some damping at 1.5 times.
        for (int spread = 150; spread <= 300; spread += 50)
            EditorDriver.touch(crop, MotionEvent.ACTION_MOVE, 0, new int[] {0, 1}, x - spread, y, x + spread, y);
        toView = new Matrix(crop.matrix);
        toView.postConcat(crop.getViewMatrix());
        toView.mapPoints(point);
        assertTrue(crop.getMatrixScale(crop.matrix) > 1.5f * zoom);
        // Mapping the same picture point forward again has to land within 2 px of where the
        // fingers were centred.
        assertEquals(x, point[0], 2);
        assertEquals(y, point[1], 2);
        driver.activity.rotateRight(null);
        driver.activity.selectAspect(driver.activity.findViewById(R.id.mItemAspectProportional));
        driver.pressMenu(R.id.action_ok);
        assertEquals(800, driver.activity.pictureBitmap.getWidth());
        // After the quarter turn the 300 by 200 source is 200 by 300, and the proportional aspect
        // with a 1200 side gives 800 by 1200.
        assertEquals(1200, driver.activity.pictureBitmap.getHeight());
    }

    @Test
    public void customResolutionIsCheckedAndRemembered() throws Exception {
        EditorDriver driver = startEditor();
        driver.pickPicture(picture(Color.GREEN));
        driver.pressMenu(R.id.action_resolution_custom);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etWidth)).setText("10");
        dialog.findViewById(R.id.positiveButton).performClick();
        // A width of 10 is rejected with a toast, and the dialog stays open so that the value can
        // be corrected.
        assertEquals(driver.activity.getString(R.string.incorrect_resolution), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The aspect ratio is kept, so the height follows the width.
        ((EditText) dialog.findViewById(R.id.etWidth)).setText("1000");
        dialog.findViewById(R.id.positiveButton).performClick();
        driver.pressMenu(R.id.action_ok);
        assertEquals(1000, driver.activity.pictureBitmap.getWidth());
        // A 300:200 aspect gives 1000 × 200 / 300 = 666.7, which is truncated to 666.
        assertEquals(666, driver.activity.pictureBitmap.getHeight());
        // The accepted width is stored as lastWidth in the "settings" preferences.
        assertEquals(1000, driver.activity.getSharedPreferences("settings", 0).getInt("lastWidth", 0));
    }

    @Test
    public void pictureThatDoesNotLoadReturnsToTheStartScreen() throws Exception {
        EditorDriver driver = startEditor();
        File notAPicture = folder.newFile();
        // The file holds text, so decoding fails and the error path is taken.
        java.nio.file.Files.write(notAPicture.toPath(), "not a picture".getBytes());
        driver.pickPicture(notAPicture);
        assertEquals(driver.activity.getString(R.string.could_not_load_picture), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, driver.activity.startScreen.getVisibility());
        // An empty screenStack shows that the picture screen was left and not just hidden.
        assertTrue(driver.activity.screenStack.isEmpty());
        assertFalse(driver.activity.pictureReady);
    }

    @Test
    public void cameraCaptureOpensInThePictureScreen() throws Exception {
        EditorDriver driver = startEditor();
        // The camera feature flag and a matching ResolveInfo make the package manager report a
        // camera app, so the click launches the capture intent.
        shadowOf(driver.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(driver.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        driver.click(R.id.tvTakePicture);
        Intent capture = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The file is written to cameraOutputPath before the result arrives, as a camera app
        // would, because the activity reads the picture from that path on RESULT_OK.
        EditorDriver.writePicture(new File(driver.activity.cameraOutputPath), 200, 300, Color.YELLOW);
        shadowOf(driver.activity).receiveResult(capture, Activity.RESULT_OK, null);
        driver.idle();
        // Like a picked picture, the captured one stops on the picture screen until OK is pressed.
        driver.pressMenu(R.id.action_ok);
        assertEquals(Color.YELLOW, driver.activity.workingBitmap.getPixel(100, 100));
    }

    @Test
    public void undoAndRedoMoveThroughTheHistory() throws Exception {
        EditorDriver driver = startEditor();
        driver.openPicture(picture(Color.RED));
        driver.openPicture(picture(Color.BLUE));
        MainActivity activity = driver.activity;
        assertEquals(2, activity.historyEntries.size());
        // One undo goes back to the red entry, and a second undo at position 0 does nothing, so
        // the position cannot go below zero.
        activity.undo(null);
        assertEquals(0, activity.historyPosition);
        assertEquals(Color.RED, activity.workingBitmap.getPixel(10, 10));
        activity.undo(null);
        assertEquals(0, activity.historyPosition);
        activity.redo(null);
        assertEquals(1, activity.historyPosition);
        assertEquals(Color.BLUE, activity.workingBitmap.getPixel(10, 10));
    }

    @Test
    public void savedResultIsWrittenUnderPicturesAndShared() throws Exception {
        // Saving needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, Pictures lies in the external storage folder.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        EditorDriver driver = startEditor();
        driver.openPicture(picture(Color.GREEN));
        driver.activity.saveImage(null);
        driver.idle();
        // The channels are checked with a margin instead of for exact green, since the saved and
        // decoded file need not keep the exact colour.
        File saved = driver.activity.saveResult();
        assertTrue(saved.getParentFile().getAbsolutePath().contains(Environment.DIRECTORY_PICTURES));
        int pixel = android.graphics.BitmapFactory.decodeFile(saved.getPath()).getPixel(600, 400);
        assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Environment.DIRECTORY_PICTURES));

        driver.activity.shareImage(null);
        Intent chooser = shadowOf(driver.activity).getNextStartedActivity();
        // Sharing starts a chooser that carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider authority and not a plain file
        // path.
        assertEquals("com.oblazo.wizardphotoeditor.fileprovider", stream.getAuthority());
        assertEquals(driver.activity.shareText, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextSettingIsStoredOnOk() {
        EditorDriver driver = startEditor();
        driver.click(R.id.tvShareText);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etHeight)).setText("Look at this");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals("Look at this", ((TextView) driver.activity.findViewById(R.id.tvShareText)).getText().toString());
        assertEquals("Look at this", driver.activity.getSharedPreferences("settings", 0).getString("settings_share_text", ""));
    }

    @Test
    public void backFromAboutReturnsToTheEditor() throws Exception {
        EditorDriver driver = startEditor();
        driver.openPicture(picture(Color.RED));
        driver.activity.showAbout(null);
        driver.idle();
        // While About is shown the main controls are hidden, and Back has to bring them and the
        // picture back.
        assertEquals(View.GONE, driver.activity.mainControls.getVisibility());
        driver.activity.onBackPressed();
        driver.idle();
        assertEquals(View.VISIBLE, driver.activity.mainControls.getVisibility());
        assertEquals(View.VISIBLE, driver.activity.superImageView.getVisibility());
        assertEquals(10, driver.activity.currentTool);
    }
}
