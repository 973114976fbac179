/*
 * Builds report lists, query-plugin data sets and cached task parameters the way the export code
 * expects, then reads back what an export produced: workbooks, zips of workbooks, POI temporary
 * files and rows of the file-path table. Before each test it clears the thread cache and sets the
 * request context, so every test starts from the same per-thread state. A test can build a list
 * with reportList or largeDataReportList, optionally cache a task parameter and set a view plugin,
 * call exportExcel, and read the returned URL with readSheet, readWorkbook or readZip.
 */
package kd.bos.report.export;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import host.ReportExportExample;
import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;

/** Report lists made as the example makes them, and readers of what an export produced. */
abstract class ExportTestSupport {

    /**
     * Default field keys, used by reportList(int) and dataSet.
     */
    static final List<String> FIELDS = List.of("a", "b", "c");

    static final String NO_DATA = "暂无数据，请先进行查询再尝试导出。";

    @BeforeEach
    void newRequest() {
        // ThreadCache keeps its values per thread, so without this a value put by an earlier test
        // on the same thread would still be seen.
        ThreadCache.clear();
        // Every test gets the same tenant, account and user; with the stub context, getUserId then
        // returns "7".
        RequestContext.create("tenant", "account", 7L, "tester", "junit");
    }

    /** Rows {a: a0, b: b0, ...}, {a: a1, b: b1, ...}, ... */
    static List<DynamicObject> rows(List<String> fields, int count) {
        // Each cell is its field key followed by the row index: fields [a, b, c] with count 2 give
        // {a0, b0, c0} and {a1, b1, c1}; count 0 gives no rows.
        List<String[]> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String[] line = new String[fields.size()];
            for (int f = 0; f < line.length; f++) {
                line[f] = fields.get(f) + i;
            }
            lines.add(line);
        }
        return ReportExportExample.toRows(fields, lines);
    }

    static ReportList reportList(List<String> fields, int rowCount) {
        // The empty braces make an anonymous subclass of the model, which holds the generated
        // rows.
        return ReportExportExample.createReportList("Sales", fields, new AbstractReportListModel(rows(fields, rowCount), "reportlistap") {
        });
    }

    static ReportList reportList(int rowCount) {
        return reportList(FIELDS, rowCount);
    }

    /** A report list whose rows were all loaded by batches, exported as large data, rowsPerFile a file. */
    static ReportList largeDataReportList(int rowCount, int rowsPerFile) {
        ReportList reportList = reportList(rowCount);
        // largeData is true, and rowsPerFile is passed as the maximum row count per sheet.
        reportList.setByBatchInfo(new ReportBatchQueryInfo(true, rowsPerFile));
        // The task result reports every batch as loaded, with an estimated total equal to
        // rowCount, so the export sees the full row count.
        reportList.getAbstractReportModel().setReportTaskResult(new ReportByBatchTaskResult(rowCount, new ReportByBatchTaskResult.BatchLoadInfo(true, rowCount)));
        return reportList;
    }

    /** A query plugin's DataSet: rows {a: pa0, b: pb0, c: pc0}, ... */
    static DataSet dataSet(int rowCount) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : rows(FIELDS, rowCount)) {
            Map<String, Object> values = new HashMap<>();
            // Prefixing "p" gives pa0 instead of the list's a0, so an exported cell shows whether
            // it came from the plugin or from the list's own rows; a HashMap is enough because Row
            // reads values by field name.
            FIELDS.forEach(field -> values.put(field, "p" + row.get(field)));
            rows.add(values);
        }
        return new MemoryDataSet(rows);
    }

    static void cacheTaskParam(ReportList reportList, Class<?> plugin) {
        // The parameter names the plugin class and carries an empty query parameter; it is stored
        // under the view's page id and the list's key.
        reportList.getReportCache().setReportTaskParam(reportList.getView().getPageId(), reportList.getKey(),
                new ReportTaskParam(plugin.getName(), new ReportQueryParam()));
    }

    static void setPlugin(ReportList reportList, ReportViewPluginProxy plugin) {
        // The plugin is registered as the view's FormViewPluginProxy service.
        reportList.getView().putService(FormViewPluginProxy.class, plugin);
    }

    static String exportExcel(ReportList reportList) {
        // Each call uses a new ExportManager; the returned string is what file() and the readers
        // treat as a file URL.
        return new ExportManager(reportList).exportExcel();
    }

    static ReportException pageException(ReportList reportList) {
        // Reads from the process-wide cache of ReportCacheManager by the view's page id; null when
        // nothing was stored there.
        return ReportCacheManager.getInstance().getCache().getException(reportList.getView().getPageId());
    }

    static Path file(String url) {
        // URI.create throws on a malformed string, and Path.of needs an absolute file: URI.
        return Path.of(URI.create(url));
    }

    /** Each sheet of the workbook by name, each row as its cells' texts. */
    static Map<String, List<List<String>>> read(InputStream in) throws IOException {
        // A LinkedHashMap keeps the sheets in workbook order, so readSheet's first value is the
        // first sheet.
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        try (Workbook workbook = new XSSFWorkbook(in)) {
            for (Sheet sheet : workbook) {
                List<List<String>> rows = new ArrayList<>();
                // POI iterates only rows and cells that exist in the file, so a skipped row or an
                // empty cell leaves no placeholder in these lists.
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    // DataFormatter gives each cell's text as Excel would display it, numbers and
                    // dates included.
                    row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
                    rows.add(cells);
                }
                sheets.put(sheet.getSheetName(), rows);
            }
        }
        return sheets;
    }

    static Map<String, List<List<String>>> readWorkbook(String url) throws IOException {
        try (InputStream in = Files.newInputStream(file(url))) {
            return read(in);
        }
    }

    static List<List<String>> readSheet(String url) throws IOException {
        // Throws NoSuchElementException if the workbook has no sheet.
        return readWorkbook(url).values().iterator().next();
    }

    /** The first sheet of each workbook in the zip, by entry name. */
    static List<List<List<String>>> readZip(String url) throws IOException {
        List<List<List<String>>> files = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file(url).toFile())) {
            // Entries are sorted by name because a ZipFile streams them in archive order, which
            // tests should not depend on.
            for (ZipEntry entry : zip.stream().sorted((x, y) -> x.getName().compareTo(y.getName())).toList()) {
                // Only the first sheet of each entry is kept.
                files.add(read(zip.getInputStream(entry)).values().iterator().next());
            }
        }
        return files;
    }

    /** The streaming workbooks' temporary sheet files now in the temp folder. */
    static long poiTempFiles() throws IOException {
        try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            // SXSSF writes its sheets to temporary files with this prefix; counting them before
            // and after an export shows whether they were removed.
            return files.filter(path -> path.getFileName().toString().startsWith("poi-sxssf-sheet")).count();
        }
    }

    static int countFileRecords() throws SQLException {
        try (Connection connection = DB.getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM t_bas_report_files_path")) {
            // COUNT(*) always yields one row, so a single next() is enough before reading column
            // 1.
            rs.next();
            return rs.getInt(1);
        }
    }
}
