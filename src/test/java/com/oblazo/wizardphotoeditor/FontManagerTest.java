/*
 * Drives the font manager end to end against a local FontServer that serves the font files found
 * in DEJAVU. The path runs from the editor's text tool, through the font picker, to the manager
 * activity and back. The static FontManager.serverUrl is set before any activity starts, and
 * openManagerFromPicker keeps the launching intent in request so that a result can be handed back
 * to the editor later. Anything the app does over the network is awaited with waitFor, which polls
 * a condition instead of using fixed delays.
 */
package com.oblazo.wizardphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.fonts.AppStorage;
import fontserver.FontServer;

/** The font manager, opened from the font picker, against the font server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-xhdpi", shadows = {FontManagerTest.RealTabHost.class, FontManagerTest.RealTabSpec.class})
public class FontManagerTest {

    /** Let the real TabHost run instead of Robolectric's stand-in, which adds no tabs. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Like RealTabHost, this shadow declares no methods, so TabSpec calls reach the real framework
    // code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // A folder on the machine running the tests; the tests rely on its DejaVu files and compare
    // the installed copies with them byte count for byte count.
    static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu");

    FontServer server;
    EditorDriver driver;
    Intent request;

    @Before
    public void startServer() throws Exception {
        // A new server is started for each test on the fonts folder and stopped in stopServer, so
        // no server outlives its test.
        server = new FontServer(DEJAVU);
        // This is a static field and must be set before FontManager is built in
        // openManagerFromPicker, or the manager would not query this server.
        FontManager.serverUrl = server.url();
        driver = new EditorDriver();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while the app's requests are answered, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // The loop makes at most 500 rounds, each advancing the paused main looper by 50 ms and
        // sleeping 20 ms of real time so that background network threads can progress, which is
        // about 10 s of waiting in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // If the condition still fails after the last round, the assertion fails the test instead
        // of letting it go on with stale state.
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the font picker from the text tool and presses its font manager button. */
    FontManager openManagerFromPicker() throws Exception {
        driver.acceptEula();
        // The picture is 300 by 200 in a temporary file, and it has to be open first because the
        // text tool does nothing without a picture.
        driver.openPicture(EditorDriver.writePicture(File.createTempFile("picture", ".png"), 300, 200, Color.GRAY));
        driver.activity.startText(null);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etHeight)).setText("Hi");
        input.findViewById(R.id.positiveButton).performClick();
        driver.activity.chooseFont();
        driver.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.llFontManager).performClick();
        // This is the intent the editor used to start the manager for a result; the same intent is
        // needed later to deliver the result back to the editor.
        request = shadowOf(driver.activity).getNextStartedActivityForResult().intent;
        FontManager manager = Robolectric.buildActivity(FontManager.class, request).setup().get();
        // The manager is returned only after uninstallAdapter has been set, so the tests begin
        // once its setup has finished.
        waitFor(() -> manager.uninstallAdapter != null);
        return manager;
    }

    // The tests below use index 1 for search and install and index 2 for the list of fonts to
    // uninstall.
    static void openTab(FontManager manager, int index) {
        ((TabHost) manager.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    @Test
    public void searchedFamilyInstallsItsTtfFilesAndThePickerListsThem() throws Exception {
        FontManager manager = openManagerFromPicker();
        openTab(manager, 1);
        RecyclerView list = manager.findViewById(R.id.recyclerView);
        // The font list has to arrive from the server before a search can match anything.
        waitFor(() -> manager.fontListJson != null);

        ((EditText) manager.findViewById(R.id.etSearchTerm)).setText("sans mono");
        manager.findViewById(R.id.ivSearch).performClick();
        // The search must give exactly one match, and the row must be bound, before the test can
        // read its views.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("DejaVu Sans Mono", ((TextView) row.findViewById(R.id.tvText)).getText().toString());
        // The preview is loaded separately from the row text, so it is awaited on its own.
        waitFor(() -> ((ImageView) row.findViewById(R.id.ivImage)).getDrawable() != null);

        row.findViewById(R.id.ivDownload).performClick();
        File installed = new File(AppStorage.getFontsDir(), "DejaVuSansMono-Bold.ttf");
        // The test waits for both the file and a toast, because the file can appear before the
        // install has finished.
        waitFor(() -> installed.isFile() && ShadowToast.getTextOfLatestToast() != null);
        // Equal lengths show that the whole file arrived and not a partial download.
        assertEquals(new File(DEJAVU, installed.getName()).length(), installed.length());
        // Four files are in the fonts folder after the install, so it brought more than the one
        // bold file checked above.
        assertEquals(4, new File(AppStorage.getFontsDir()).list().length);

        manager.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        // This hands the manager's OK result to the editor with the original request, as the
        // system would, so the picker can reopen with a fresh list.
        shadowOf(driver.activity).receiveResult(request, Activity.RESULT_OK, null);
        driver.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.gridViewFonts);
        boolean listed = false;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The |= keeps the flag set once any grid item matches, so the font can be found at
            // any position.
            listed |= "DejaVuSansMono-Bold".equals(((FontPickerDialog.FontItem) grid.getAdapter().getItem(i)).name);
        }
        assertTrue(picker.isShowing() && listed);
    }

    @Test
    public void uninstallTabDeletesTheFontFile() throws Exception {
        File font = new File(AppStorage.getFontsDir(), "Mine.ttf");
        // The file is copied before the manager opens, so the uninstall list is built with it
        // already present.
        Files.copy(new File(DEJAVU, "DejaVuSans.ttf").toPath(), font.toPath());
        FontManager manager = openManagerFromPicker();
        openTab(manager, 2);
        ListView list = manager.findViewById(R.id.lvFontsToUninstall);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Mine.ttf", ((TextView) list.getChildAt(0).findViewById(R.id.tvText)).getText().toString());

        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        waitFor(() -> list.getChildCount() == 0);
        assertFalse(font.exists());
    }
}
