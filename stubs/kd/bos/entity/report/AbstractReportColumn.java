/* Stand-in for the platform: a column of a report list. */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractReportColumn implements Serializable {

    private String fieldKey;

    private LocaleString caption;

    private FormatObject userFormat;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setUserFormat(FormatObject userFormat) {
        this.userFormat = userFormat;
    }
}
