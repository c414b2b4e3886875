/*
 * Holds one process-wide fixed pool of four worker threads and one Handler bound to the main
 * looper, both built in static initializers when the class first loads and never replaced.
 */
package app.fonts;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundExecutor {

    private static ExecutorService executor = null; // ExecutorService
    private static Handler handler = null; // Handler

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static Handler getHandler() {
        return handler;
    }

    static {
        executor = Executors.newFixedThreadPool(4);
    }
    static  {
        handler=new Handler(Looper.getMainLooper());
    }
}
