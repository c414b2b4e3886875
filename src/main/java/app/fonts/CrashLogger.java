/*
 * An uncaught-exception handler that writes the stack trace to a file, then passes the exception
 * to the handler that was the default when it was created. install registers it as the process
 * default unless one is already in place, so repeated calls do not chain loggers.
 */
package app.fonts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private String logFilePath;
    public CrashLogger(String path) {
        logFilePath = path;
        // Captured before install replaces the default, so this is the previous handler, and it
        // decides what happens after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void install(String filePath) {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        if(!(old instanceof CrashLogger)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(filePath));
        }
    }

    private void writeToFile(String txt, String filePath) {
        try {
            // FileWriter truncates the file, so it keeps only the latest crash; a write error is
            // printed and does not stop the handoff to the previous handler.
            BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));
            bw.write(txt);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter writer = new PrintWriter(result);
        e.printStackTrace(writer);
        String stacktrace = result.toString();
        writer.close();

        if(logFilePath != null) {
            writeToFile(stacktrace, logFilePath);
        }

        //call original handler
        defaultHandler.uncaughtException(t, e);
    }
}
