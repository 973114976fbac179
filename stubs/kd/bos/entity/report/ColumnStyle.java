/* Stand-in for the platform: the style of a column (kept, not drawn). */
package kd.bos.entity.report;

import java.io.Serializable;

public class ColumnStyle implements Serializable {

    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
