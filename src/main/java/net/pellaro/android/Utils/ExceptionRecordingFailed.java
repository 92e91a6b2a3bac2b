/*
 * Signals a failed recording by passing its message to ExceptionLoops, with the flag set to false.
 */
package net.pellaro.android.Utils;

public class ExceptionRecordingFailed extends ExceptionLoops {
    private static final long serialVersionUID = 1L;

    /**
     * @param message error message
     */
    public ExceptionRecordingFailed(String message) {
        super(message, false);
    }

}
