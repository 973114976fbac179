/* Stand-in for the platform: a message stored for a report page, with how the page shows it. */
package kd.bos.entity.report;

public class ReportException extends RuntimeException {

    private final ShowType showType;

    public ReportException(ShowType showType, String message) {
        super(message);
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }

    public enum ShowType {
        SHOW_MESSAGE, SHOW_NOTIFICATION_MSG, SHOW_TIP_NOTIFICATION
    }
}
