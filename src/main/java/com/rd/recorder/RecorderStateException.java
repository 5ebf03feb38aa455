/*
 * RemoteException that also carries an integer result code, which is -1 unless a constructor
 * supplies another.
 */
package com.rd.recorder;

import android.os.RemoteException;

public class RecorderStateException extends RemoteException {
    private int result = -1;

    public int getResult() {
        return result;
    }

    /**
     * Copies the message and the wrapped exception's cause, not the wrapped exception itself. The
     * result is copied only from another RecorderStateException and otherwise stays -1.
     */
    public RecorderStateException(RemoteException exception) {
        super(exception.getMessage());
        initCause(exception.getCause());
        if ((exception instanceof RecorderStateException)) {
            this.result = ((RecorderStateException) exception).getResult();
        }
    }

    public RecorderStateException(int result, String message, Throwable cause) {
        super(message);
        this.result = result;
        // initCause may run only once per Throwable; super(message) sets no cause, so this call is
        // allowed even with a null cause.
        initCause(cause);
    }

    public RecorderStateException(int result, String message) {
        this(result, message, null);
    }

    public RecorderStateException(String message) {
        this(-1, message, null);
    }
}
