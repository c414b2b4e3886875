/*
 * Static helpers around camera capture and the device image gallery. captureImage starts the
 * system camera, asks it to write into a fixed file in the app's external cache, and returns that
 * file's path. getLatestImageId and hasMatchingImage query the MediaStore by image id. A caller
 * can record the newest id before a capture and later test whether a newer gallery image has the
 * same byte size as a given file. Other helpers check for a camera, locate a Pictures subfolder
 * and ask the media scanner to index a file.
 */
package app.fonts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.oblazo.wizardphotoeditor.OblaZoApplication;

import java.io.File;
import java.util.List;

public abstract class CameraHelper {

    /**
     * Scans images whose id is greater than prevImgId, newest first, and returns true on the first
     * whose stored SIZE equals the byte length of filePath. For example, with prevImgId 120 only
     * rows 121 and up are compared. A missing file has length 0. The cursor is closed on both
     * exits.
     */
    public static boolean hasMatchingImage(Activity activity, int prevImgId, String filePath) {
        final String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media._ID + ">?";
        String[] selectionArgs = {Integer.toString(prevImgId)};
        String sortOrder = MediaStore.Images.Media._ID + " DESC";
        final Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                int imageSize = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                long origSize = new File(filePath).length();

                // The match is by exact byte count only, with no comparison of path or date.
                if(origSize == imageSize) {
                    cursor.close();
                    return true;
                }
            }
        }
        cursor.close();
        return false;
    }
    public static void scanFile(Activity activity, String fullFileName) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(fullFileName);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }
    private static File getPublicPicturesDir(String dirName) {
        File ret = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ret = getPublicPictureFile(dirName);
            // mkdirs returns false when the folder already exists, so the exists check keeps an
            // existing folder and yields null only when it could not be created.
            if (ret != null && !ret.mkdirs()) {
                if (!ret.exists()) {
                    ret = null;
                }
            }
        }
        return(ret);
    }
    private static File getPublicPictureFile(String dirName) {
        return(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName));
    }
    /**
     * Returns the highest image id, or 0 when there are no images; as a baseline for
     * hasMatchingImage, 0 makes every image count as newer.
     */
    public static int getLatestImageId(Activity activity) {
        final String[] projection = new String[]{MediaStore.Images.Media._ID};
        final Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC");
        if (cursor.moveToFirst()) {
            int latestId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            return latestId;
        } else {
            cursor.close();
            return 0;
        }
    }
    /**
     * Always the same file name, so each capture overwrites the previous result. Returns null when
     * the external cache directory is unavailable or cannot be created.
     */
    private static File getCacheResultFile() {
        File cacheDir = OblaZoApplication.getAppContext().getExternalCacheDir();
        if(cacheDir != null) {
            if (cacheDir.exists() || cacheDir.mkdirs()) {
                return new File(cacheDir.getPath(), "resultImage.jpeg");
            }
        }
        return null;
    }

    public static boolean hasCameraApp(Context context) {
        if(!hasCamera(context)) return false;
        PackageManager pm = context.getPackageManager();
        // Counts activities that can handle an image-capture intent under default matching.
        @SuppressLint("QueryPermissionsNeeded") List<ResolveInfo> cameraActivities = pm.queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PackageManager.MATCH_DEFAULT_ONLY);
        return cameraActivities.size() > 0;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static String getPictureAbsolutePath(String subFolder) {
        // Throws NullPointerException when storage is not mounted or the folder cannot be made,
        // because getPublicPicturesDir then returns null.
        return getPublicPicturesDir(subFolder).getAbsolutePath();
    }

    public static String captureImage(Activity activity, int cameraRequestCode, String outputFileName) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String outputPath = null;
        try {
            File file = getCacheResultFile();
            outputPath = file.getAbsolutePath();
            Uri providerUri = FileProvider.getUriForFile(
                            OblaZoApplication.getAppContext(),
                            "com.oblazo.wizardphotoeditor.fileprovider",
                            file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, providerUri);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Lets the camera app write to the content URI it receives.
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(cameraIntent, cameraRequestCode);
        return(outputPath);
    }
}
