/* Stand-in for the platform: the paper of a print or PDF export. */
package kd.bos.entity.print;

public class PaperSetting {

    private final String paperType;

    private final boolean landscape;

    /** paperType names a paper size, such as A4. */
    public PaperSetting(String paperType, boolean landscape) {
        this.paperType = paperType;
        this.landscape = landscape;
    }

    public String getPaperType() {
        return paperType;
    }

    public boolean isLandscape() {
        return landscape;
    }
}
