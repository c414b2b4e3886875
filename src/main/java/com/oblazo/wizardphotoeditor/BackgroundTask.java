/*
 * Runs computeResult through a ProgressTask that the constructor starts at once with the given
 * context, so creating an instance starts the work. A spinner showing spinnerMessage is requested
 * before the work and closed after it, and only then does onResultReady receive computeResult's
 * value.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;

public abstract class BackgroundTask {

    public abstract Integer computeResult();

    public abstract void onResultReady(Integer result);

    public BackgroundTask(Context context, String spinnerMessage)
    {

        ProgressTask progressTask = new ProgressTask() {

            @Override
            protected void onPreExecute() {
                sendProgressMessage("showSpinner", spinnerMessage);
            }

            @Override
            protected Integer doInBackground(String... params) {
                return computeResult();
            }

            @Override
            protected void onPostExecute(Integer result) {
                sendProgressMessage("closeDialog", "");
                onResultReady(result);
            }
        };

        progressTask.attachContext(context);
    }
}
