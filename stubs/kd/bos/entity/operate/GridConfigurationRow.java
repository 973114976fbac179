/* Stand-in for the platform: one row of a user's grid configuration. */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class GridConfigurationRow {

    private final String fieldKey;

    private final boolean hide;

    private final String textAlign;

    private final List<GridConfigurationRow> children = new ArrayList<>();

    public GridConfigurationRow(String fieldKey, boolean hide, String textAlign) {
        this.fieldKey = fieldKey;
        this.hide = hide;
        this.textAlign = textAlign;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public String getTextAlign() {
        return textAlign;
    }

    /** No flexible field split here. */
    public int getFlexSplit() {
        return 0;
    }

    public List<GridConfigurationRow> getChildren() {
        return children;
    }
}
