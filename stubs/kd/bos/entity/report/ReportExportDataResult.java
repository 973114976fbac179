/* Stand-in for the platform: one sheet of a query plugin's export data. */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public class ReportExportDataResult {

    private final String sheetName;

    private final DataSet dataSet;

    public ReportExportDataResult(String sheetName, DataSet dataSet) {
        this.sheetName = sheetName;
        this.dataSet = dataSet;
    }

    public String getSheetName() {
        return sheetName;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
