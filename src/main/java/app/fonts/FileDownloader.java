/*
 * Downloads a URL to a file path inside a BackgroundTask created in its constructor, and reports
 * the outcome through onDownloadFinished. computeResult returns 1 only when the server answers
 * HTTP 200 and the whole body has been copied; any other status or any exception yields 0.
 */
package app.fonts;

import android.content.Context;
import android.util.Log;

import com.oblazo.wizardphotoeditor.R;
import com.oblazo.wizardphotoeditor.BackgroundTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class FileDownloader {

    public abstract void onDownloadFinished(boolean success);

    public FileDownloader(Context context, final String url, final String path) {
        new BackgroundTask(context, context.getString(R.string.downloading)) {
            @Override
            public Integer computeResult() {
                HttpURLConnection connection = null;
                InputStream is = null;
                OutputStream os = null;
                try {
                    URL fileUrl = new URL(url);
                    connection = (HttpURLConnection) fileUrl.openConnection();
                    // Waits up to 30 seconds to connect and up to 120 seconds for each read.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(120000);
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        connection.getContentLength();
                        is = connection.getInputStream();
                        os = new FileOutputStream(path);
                        // Copies in 4096-byte chunks, writing only the count each read returns,
                        // until read reports end of stream with -1.
                        byte data[] = new byte[4096];
                        int downloaded;
                        while ((downloaded = is.read(data)) != -1) {
                            os.write(data, 0, downloaded);
                        }
                    } else return 0;
                } catch (Exception e) {
                    Log.e("DownloadFile", e.toString());
                    // An exception during the copy leaves the bytes already written at path.
                    return 0;
                } finally {
                    // Runs on every exit path, closing the output before the input and then
                    // disconnecting.
                    try {
                        if (os != null) os.close();
                        if (is != null) is.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null) connection.disconnect();
                }
                return 1;
            }

            @Override
            public void onResultReady(Integer result) {
                // Maps the 1 or 0 from computeResult to true or false.
                onDownloadFinished(result == 1);
            }
        };
    }
}
