/*
 * The rows an Excel export writes, read batch by batch. Every provider hands out no more rows
 * than the export cap that AbstractReportExport.getMaxExportSize leaves in ThreadCache, and tells
 * whether its source held more.
 */
package kd.bos.report.export;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface ExportDataProvider {

    /** Rows from start, at most size of them, never past the cap. */
    DynamicObjectCollection getRowData(int start, int size);

    /** All rows of the source, or 0 when that is not known ahead. */
    int getRowCount();

    /** Whether no row is left to export from startIndex on. */
    boolean isLast(int startIndex);

    /** Whether the source holds more rows than the cap. */
    boolean isExceededExportLimit();

    /** Whether the file goes to the temp file cache rather than the attachment file service. */
    boolean isWriteFileByRedis();

    /** Steps to the next sheet, if there is one with rows. */
    boolean moveToNextSheet();

    String getSheetName();

    /** The cap that getMaxExportSize left for this thread; no cap when absent. */
    static int getMaxExportSize() {
        Object maxExportSize = ThreadCache.get("report_export_maxExportSize");
        return maxExportSize == null ? Integer.MAX_VALUE : (Integer) maxExportSize;
    }
}
