/* Stand-in for the platform: a data column of a report list. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class ReportColumn extends AbstractReportColumn {

    private boolean freeze;

    private String fieldType;

    private ColumnStyle style;

    public static NumberFormatProvider initNumberFormatProvider(DynamicObjectCollection data, List<ReportColumn> columns) {
        return new NumberFormatProvider();
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
