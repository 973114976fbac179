/*
 * Provides the rows of several results of a report query plugin, one sheet each, starting on the
 * first result. The rows of each sheet are read as ExportDataFromDataSet reads them. A batch moves
 * on to the next sheet with rows through moveToNextSheet, and a new batch starts on one.
 */
package kd.bos.report.export;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportExportDataResult;
import kd.bos.report.ReportList;

public class ExportDataFromDataSetWithSheet extends ExportDataFromDataSet {

    private final List<ReportExportDataResult> results;

    private int index;

    public ExportDataFromDataSetWithSheet(List<ReportExportDataResult> results, MainEntityType entityType, List<ReportColumn> reportColumnList, String pageId, String ctrlId, ReportList reportList) {
        super(results.get(0).getDataSet(), results.get(0).getSheetName(), entityType, reportColumnList, pageId, ctrlId, reportList);
        this.results = results;
    }

    /** A batch starts on the next sheet with rows once the current one is read through. */
    @Override
    public boolean isLast(int startIndex) {
        if (!super.hasRowsLeft()) {
            moveToNextSheet();
        }
        return super.isLast(startIndex);
    }

    @Override
    protected boolean hasRowsLeft() {
        return results.subList(index, results.size()).stream().anyMatch(result -> hasRows(result.getDataSet()));
    }

    @Override
    public boolean moveToNextSheet() {
        while (index + 1 < results.size()) {
            ReportExportDataResult result = results.get(++index);
            if (hasRows(result.getDataSet())) {
                setSheet(result.getDataSet(), result.getSheetName());
                return true;
            }
        }
        return false;
    }
}
