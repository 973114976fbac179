/* Stand-in for the platform: the error codes that the export uses. */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "{0}");

    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "{0}");

    public static final ErrorCode reportHeadEmpty = new ErrorCode("bos.reportHeadEmpty", "report head is empty");

    public static final ErrorCode reportQueryError = new ErrorCode("bos.reportQueryError", "{0}");
}
