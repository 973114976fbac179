/*
 * Runs each export job end to end and reads back what it produced: the list's own rows to one
 * workbook, a plugin DataSet, plugin results as named sheets, rows split over files in a zip,
 * sheets split across files, rows loaded by batches, and a PDF on given paper. The plugins' rows
 * have cells that start with "p", so they can be told apart from the list model's rows.
 */
package kd.bos.report.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportExportDataResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.junit.jupiter.api.Test;

/** One test a job, each reading back what the export produced. */
class ExportJobsTest extends ExportTestSupport {

    /**
     * Two plugin rows against five in the list: the sheet must hold the plugin's rows, not the
     * model's.
     */
    public static class OneSheetPlugin extends AbstractReportListDataPlugin {
        @Override
        public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
            return dataSet(2);
        }
    }

    public static class TwoSheetPlugin extends AbstractReportListDataPlugin {
        @Override
        public List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
            return List.of(new ReportExportDataResult("north", dataSet(1)), new ReportExportDataResult("south", dataSet(2)));
        }
    }

    /**
     * A first result with no rows, then results of two rows and one row; with a batch size of 2,
     * the empty sheet is skipped and each file starts on a sheet that has rows.
     */
    public static class SheetsAcrossFilesPlugin extends AbstractReportListDataPlugin {
        @Override
        public List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
            return List.of(new ReportExportDataResult("empty", dataSet(0)), new ReportExportDataResult("north", dataSet(2)),
                    new ReportExportDataResult("south", dataSet(1)));
        }
    }

    /**
     * One, one and three rows, so a batch of 4 ends partway through the last sheet.
     */
    public static class ThreeSheetsPlugin extends AbstractReportListDataPlugin {
        @Override
        public List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
            return List.of(new ReportExportDataResult("north", dataSet(1)), new ReportExportDataResult("east", dataSet(1)),
                    new ReportExportDataResult("south", dataSet(3)));
        }
    }

    @Test
    void exportsTheListRowsToOneWorkbook() throws Exception {
        String url = exportExcel(reportList(3));

        assertTrue(url.endsWith(".xlsx"), url);
        // The header row equals FIELDS, and each data row carries its row index in every cell.
        assertEquals(List.of(FIELDS, List.of("a0", "b0", "c0"), List.of("a1", "b1", "c1"), List.of("a2", "b2", "c2")), readSheet(url));
    }

    @Test
    void exportsThePluginDataSetToSheet1() throws Exception {
        ReportList reportList = reportList(5);
        cacheTaskParam(reportList, OneSheetPlugin.class);

        List<List<String>> rows = readSheet(exportExcel(reportList));

        assertEquals(List.of(FIELDS, List.of("pa0", "pb0", "pc0"), List.of("pa1", "pb1", "pc1")), rows);
    }

    @Test
    void exportsEachPluginResultToItsOwnSheet() throws Exception {
        ReportList reportList = reportList(5);
        cacheTaskParam(reportList, TwoSheetPlugin.class);

        Map<String, List<List<String>>> sheets = readWorkbook(exportExcel(reportList));

        // The sheets keep the plugin's names and order, and each sheet's rows start again at pa0
        // because each sheet reads its own DataSet from the start.
        assertEquals(List.of("north", "south"), List.copyOf(sheets.keySet()));
        assertEquals(List.of(FIELDS, List.of("pa0", "pb0", "pc0")), sheets.get("north"));
        assertEquals(List.of(FIELDS, List.of("pa0", "pb0", "pc0"), List.of("pa1", "pb1", "pc1")), sheets.get("south"));
    }

    @Test
    void splitsIntoFilesZippedAndRecorded() throws Exception {
        int records = countFileRecords();
        System.setProperty("bos.reportList.exportFileBatchSize", "2");
        try {
            // Three rows exceed the batch size of 2, so ExportDataFromCache does not write to the
            // temp file cache, and the files are zipped: two rows, then one, each file with its
            // own header.
            String url = exportExcel(reportList(3));

            assertTrue(url.endsWith(".zip"), url);
            assertEquals(List.of(List.of(FIELDS, List.of("a0", "b0", "c0"), List.of("a1", "b1", "c1")),
                    List.of(FIELDS, List.of("a2", "b2", "c2"))), readZip(url));
            assertEquals(records + 3, countFileRecords());
        } finally {
            System.clearProperty("bos.reportList.exportFileBatchSize");
        }
    }

    @Test
    void eachSplitFileStartsOnASheetWithRowsAndFillsItsSheetsUpToTheBatchSize() throws Exception {
        ReportList reportList = reportList(5);
        cacheTaskParam(reportList, SheetsAcrossFilesPlugin.class);
        ReportList threeSheets = reportList(5);
        cacheTaskParam(threeSheets, ThreeSheetsPlugin.class);
        System.setProperty("bos.reportList.exportFileBatchSize", "2");
        try {
            // The first file takes north's two rows, which fills the batch, and the second starts
            // on south; the empty first result appears in neither file.
            assertEquals(List.of(List.of(FIELDS, List.of("pa0", "pb0", "pc0"), List.of("pa1", "pb1", "pc1")),
                    List.of(FIELDS, List.of("pa0", "pb0", "pc0"))), readZip(exportExcel(reportList)));

            // The first file holds north, east and two rows of south; the second the last row.
            System.setProperty("bos.reportList.exportFileBatchSize", "4");
            // The second file's one row is pa2, the third row of south, so south's DataSet carries
            // on where the first file stopped instead of starting again.
            assertEquals(List.of(FIELDS, List.of("pa2", "pb2", "pc2")), readZip(exportExcel(threeSheets)).get(1));
        } finally {
            System.clearProperty("bos.reportList.exportFileBatchSize");
        }
    }

    @Test
    void exportsLargeDataByBatchesIntoAZip() throws Exception {
        // Three rows loaded by batches of 2 give the same two files as the split by batch size
        // above.
        String url = exportExcel(largeDataReportList(3, 2));

        assertEquals(List.of(List.of(FIELDS, List.of("a0", "b0", "c0"), List.of("a1", "b1", "c1")),
                List.of(FIELDS, List.of("a2", "b2", "c2"))), readZip(url));
    }

    @Test
    void exportsPdfOnThePaperGiven() throws Exception {
        ReportList reportList = reportList(2);
        // Hiding b through the grid configuration also keeps it out of the PDF table.
        reportList.getGridConfigRows().add(new GridConfigurationRow("b", true, null));

        // Landscape A4, with column a given width 2 and c left at the default of 1.
        String url = new ExportManager(reportList).exportPdf(new PaperSetting("A4", true), Map.of("a", 2));

        assertTrue(url.endsWith(".pdf"), url);
        PdfReader reader = new PdfReader(file(url).toString());
        assertEquals(1, reader.getNumberOfPages());
        Rectangle page = reader.getPageSizeWithRotation(1);
        // Landscape rotates the A4 rectangle, so the page comes out wider than it is tall.
        assertTrue(page.getWidth() > page.getHeight());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // The caption Sales is the title, followed by the headers and cells of a and c.
        for (String expected : List.of("Sales", "a", "c", "a0", "c0", "a1", "c1")) {
            assertTrue(text.contains(expected), text);
        }
        // No cell of the hidden column b appears on the page.
        assertFalse(text.contains("b0"), text);
        reader.close();
    }
}
