/*
 * Runs a task in three hops: execute posts to the main thread, which calls onPreExecute and
 * submits doInBackground to the shared pool, and the pool thread posts the result back so
 * onPostExecute runs on the main thread. publishProgress likewise posts onProgressUpdate to the
 * main thread, so doInBackground can call it from its worker thread.
 */
package app.fonts;

import android.os.Handler;
import android.util.Log;

public abstract class BackgroundTask {

    private boolean cancelled = false;

    protected abstract Integer doInBackground(String ... params);
    protected abstract void onPostExecute(Integer result);
    protected abstract void onPreExecute();
    protected abstract void onProgressUpdate(String ... params);

    protected BackgroundTask(){
    }

    /**
     * Only sets the flag: a running doInBackground is not stopped, and the flag is read just
     * before onPostExecute, which is then skipped.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }
    public void execute(String param) {
        final BackgroundTask t = this;
        Handler mainThreadHandler = BackgroundExecutor.getHandler();
        mainThreadHandler.post(new Runnable() {
            @Override public void run() {
                t.onPreExecute();
                BackgroundExecutor.getExecutor().execute(new Runnable() {
                    @Override public void run() {
                        Integer ret = t.doInBackground(param);
                        BackgroundExecutor.getHandler().post(new Runnable() {
                            @Override public void run() {
                                // Read on the main thread after the work ends, so a cancel issued
                                // while doInBackground is still running suppresses the result.
                                if(!t.isCancelled()) {
                                    t.onPostExecute(ret);
                                }
                            }
                        });
                    }
                });
                Log.d("EXECUTOR", BackgroundExecutor.getExecutor().toString());
            }
        });
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void publishProgress(String ... values){
        final BackgroundTask t = this;
        Handler mainThreadHandler = BackgroundExecutor.getHandler();
        mainThreadHandler.post(new Runnable() {
            @Override public void run() {
                t.onProgressUpdate(values);
            }
        });
    }

}
