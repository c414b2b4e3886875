/*
 * A checked exception that carries only a message, passed to Exception.
 */
package app.fonts;

public class TaskException extends Exception {

    public TaskException(String errorMessage) {
        super(errorMessage);
    }
}
