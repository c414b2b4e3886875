/*
 * Shows and updates a progress dialog for work run through app.fonts.BackgroundTask. It is driven
 * by command and parameter pairs that sendProgressMessage passes to publishProgress and
 * onProgressUpdate handles. showSpinner and showPercent each build a new dialog that uses the
 * parameter as its message, updateProgress sets a value out of 100, and closeDialog dismisses the
 * dialog. attachContext stores the context and then starts execution, so the context is in place
 * before any callback reads it.
 */
package com.oblazo.wizardphotoeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fonts.BackgroundTask;

public abstract class ProgressTask extends BackgroundTask {
    //region Properties
    public Context context;
    protected ProgressDialog progressDialog;
    //endregion

    private void showProgressDialog(final String title, final String message, int type)
    {
        // Each show command builds a new dialog, and only the latest one is kept in
        // progressDialog, which is the one that closeDialog and updateProgress act on.
        progressDialog = new ProgressDialog(context, R.style.AppTheme);
        Window window = progressDialog.getWindow();
        window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(type);
        progressDialog.setMax(100);
        progressDialog.show();


        try {
            // The title and divider are looked up by resource name. A zero id skips the title, a
            // null divider is skipped, and any failure is ignored so the dialog still shows.
            int resID = progressDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            if(resID!=0)
            {
                TextView tvTitle = progressDialog.findViewById(resID);
                tvTitle.setTextColor(context.getResources().getColor(R.color.titulo_dialogo));
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            }

            resID = progressDialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
            View titleDivider = progressDialog.findViewById(resID);
            if (titleDivider != null)
                titleDivider.setBackgroundColor(progressDialog.getContext().getResources().getColor(R.color.titulo_dialogo));
        }
        catch (Exception ignored){}
    }

    /**
     * The context must be set before execute, because the progress callbacks use it.
     */
    protected void attachContext(Context context)
    {
        this.context = context;
        execute("");
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected void onProgressUpdate(String... item) {
        // Each update needs at least two values, which sendProgressMessage always passes. Failures
        // are ignored, such as a non-numeric updateProgress value or closeDialog before any show;
        // a value of "40" sets the bar to 40 of 100.
        String msg = item[0];
        String param = item[1];
        try
        {
            if (msg.equals("showSpinner"))
                showProgressDialog(context.getResources().getString(R.string.wait), param, ProgressDialog.STYLE_SPINNER);
            else if (msg.equals("showPercent"))
                showProgressDialog(context.getResources().getString(R.string.wait), param, ProgressDialog.STYLE_HORIZONTAL);
            else if (msg.equals("closeDialog"))
                progressDialog.dismiss();
            else if(msg.equals("updateProgress"))
                progressDialog.setProgress(Integer.parseInt(param));
        }
        catch(Exception ignored){}
    }

    @Override
    protected void onPostExecute(Integer result)
    {

    }

    protected void sendProgressMessage(String command, String param) {
        publishProgress(command, param);
    }
}
