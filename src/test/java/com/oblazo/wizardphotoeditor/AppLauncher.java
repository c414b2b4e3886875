/*
 * Starts MainActivity through EditorDriver, optionally accepts the EULA and opens the picture
 * named by the picture property, then draws the window and saves it as a PNG at the screenshot
 * property's path, which defaults to screen.png.
 */
package com.oblazo.wizardphotoeditor;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: launches MainActivity as the launcher does and writes a PNG of the
 * screen to -Dscreenshot. With -Dpicture, the EULA is accepted and that picture is opened.
 * Not part of the test suite: run it with -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        EditorDriver driver = new EditorDriver();
        String picture = System.getProperty("picture", "");
        // An absent picture property reads as empty, so the activity stays on its first screen.
        if (!picture.isEmpty()) {
            driver.acceptEula();
            driver.openPicture(new File(picture));
        }
        String path = System.getProperty("screenshot", "screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            driver.screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A relative path resolves against the working directory of the run.
        System.out.println("Screen written to " + new File(path).getAbsolutePath());
    }
}
