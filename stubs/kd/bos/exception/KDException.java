/* Stand-in for the platform: an error with an error code; the message is the code's message filled with the arguments. */
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(String message) {
        this(BosErrorCode.bOS, message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    /** Without arguments, the cause's message fills the code's message. */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), null,
                args.length == 0 && cause != null ? new Object[]{cause.getMessage()} : args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
