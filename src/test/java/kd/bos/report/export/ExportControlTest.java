/*
 * Checks how an Excel export is bounded and stopped: the row cap in three kinds of source, a full
 * concurrency scene, a newer export by the same user, a stop flag in the page cache, a lock
 * timeout, and cached rows that timed out. A failure must both throw a KDBizException and leave a
 * ReportException for the page in the report cache, in two cases with the page's progress set to
 * 100. Empty or fully hidden lists give a notification and an empty URL instead of a file.
 */
package kd.bos.report.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import host.ReportExportExample;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.entity.RowCellStyle;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.exception.KDBizException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;

import org.junit.jupiter.api.Test;

/** The row cap, the concurrency limiter, stopping, and the failures an export reports to its page. */
class ExportControlTest extends ExportTestSupport {

    /**
     * The text a capped export stores for its page, with show type SHOW_MESSAGE rather than a
     * notification.
     */
    static final String CAP_MESSAGE = "本次导出超行数上限（1万行），\r\n1万行内数据导出成功，超出部分未导出。";

    /**
     * 10001 rows, one past the 10000 that the capped sheets below end up holding, so the cap is
     * met while reading the plugin's DataSet rather than the model's rows.
     */
    public static class LargePlugin extends AbstractReportListDataPlugin {
        @Override
        public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
            return dataSet(10001);
        }
    }

    /**
     * Compares both the show type and the text of the exception the report cache keeps for the
     * page.
     */
    static void assertStoredForPage(ReportList reportList, ReportException.ShowType showType, String message) {
        assertEquals(showType, pageException(reportList).getShowType());
        assertEquals(message, pageException(reportList).getMessage());
    }

    @Test
    void rowsPastTheCapAreLeftOutAndReported() throws Exception {
        // With this property at "1", each case below ends with 10000 data rows: readSheet's 10001
        // lines are the header plus 10000 rows, so the last of the 10001 source rows is dropped
        // and CAP_MESSAGE is stored.
        System.setProperty("bos.report.maxExportLimit", "1");
        try {
            ReportList normal = reportList(10001);
            assertEquals(10001, readSheet(exportExcel(normal)).size());
            assertStoredForPage(normal, ReportException.ShowType.SHOW_MESSAGE, CAP_MESSAGE);

            ReportList fromPlugin = reportList(1);
            cacheTaskParam(fromPlugin, LargePlugin.class);
            assertEquals(10001, readSheet(exportExcel(fromPlugin)).size());
            assertStoredForPage(fromPlugin, ReportException.ShowType.SHOW_MESSAGE, CAP_MESSAGE);

            // 10001 rows loaded by batches of 6000 go to a zip whose files hold 6000 and 4000 rows
            // after their headers, 10000 in all, so the cap counts across the files rather than
            // per file.
            ReportList largeData = largeDataReportList(10001, 6000);
            List<List<List<String>>> files = readZip(exportExcel(largeData));
            assertEquals(List.of(6001, 4001), files.stream().map(List::size).toList());
            assertStoredForPage(largeData, ReportException.ShowType.SHOW_MESSAGE, CAP_MESSAGE);

            // The report's own result limit, when it has one, is the cap rather than the system's.
            assertEquals(50000, new NormalExcelExport(reportList(1)).getMaxExportSize(new ReportResultLimit(50000, false)));
        } finally {
            System.clearProperty("bos.report.maxExportLimit");
        }
    }

    @Test
    void fullConcurrencySceneRefusesUnlessTheFormTurnsLimitingOff() {
        ConcurrentSceneManager.register(new ConcurrentScene("export_full", 1, 600, false));
        ReportList reportList = reportList(1);
        reportList.setLimitSceneCode("export_full");
        // Holding a limiter for the same scene and entity leaves the export no room, as the
        // refusal below shows; the try block keeps it held through the second export as well.
        try (ConcurrencyLimiter other = ConcurrencyLimiter.acquire("export_full", reportList.getView().getEntityId())) {
            String message = "该报表支持的并发导出任务已达上限，请稍后再试。";
            assertEquals(message, assertThrows(KDBizException.class, () -> exportExcel(reportList)).getMessage());
            // Even a refused export sets the page's progress to 100.
            assertEquals(100, ReportCacheManager.getInstance().getCache().getProgress(reportList.getView().getPageId()));
            assertStoredForPage(reportList, ReportException.ShowType.SHOW_NOTIFICATION_MSG, message);

            // With this custom parameter set to "false" the export gets through while the other
            // limiter is still held.
            reportList.getView().getFormShowParameter().setCustomParam("bos_reportConcurrencyExportLimit", "false");
            assertTrue(exportExcel(reportList).endsWith(".xlsx"));
        }
    }

    @Test
    void newerExportBySameUserStopsTheOlderOne() {
        ConcurrentSceneManager.register(new ConcurrentScene("export_single_user", 2, 600, true));
        ReportList older = reportList(3);
        ReportList newer = reportList(3);
        older.setLimitSceneCode("export_single_user");
        newer.setLimitSceneCode("export_single_user");
        // While the older export writes its rows, the same user starts a newer one on another page.
        setPlugin(older, new ReportViewPluginProxy() {
            @Override
            public void setRowStyles(List<RowCellStyle> rowCellStyles) {
                // The newer export runs on another thread, which needs a request context of its
                // own, and join waits for it, so it finishes while the older export is still
                // styling its rows.
                CompletableFuture.supplyAsync(() -> {
                    RequestContext.create("tenant", "account", 7L, "tester", "junit");
                    return exportExcel(newer);
                }).join();
            }
        });

        String message = "该报表进行的导出任务已经被终止。";
        // When the older export resumes it throws and stores the termination message for its page.
        assertEquals(message, assertThrows(KDBizException.class, () -> exportExcel(older)).getMessage());
        assertStoredForPage(older, ReportException.ShowType.SHOW_NOTIFICATION_MSG, message);
    }

    @Test
    void stopRequestedThroughThePageCacheEndsWithoutAFile() {
        ReportList reportList = reportList(3);
        // A stop request is already in place before the export starts.
        reportList.getView().getPageCache().put("isStopExport", "true");

        // No file comes out, and the flag is set back to "false" so it does not linger for the
        // page's next export.
        assertEquals("", exportExcel(reportList));
        assertEquals("false", reportList.getView().getPageCache().get("isStopExport"));
    }

    @Test
    void lockTimeoutPassedFailsTheExport() {
        ConcurrentSceneManager.register(new ConcurrentScene("export_timeout", 5, 0, false));
        ReportList reportList = reportList(3);
        reportList.setLimitSceneCode("export_timeout");

        String message = "该报表进行的导出任务已经超时。";
        // The export fails with the timeout message and stores it for the page as a notification,
        // as the other limiter failures do.
        assertEquals(message, assertThrows(KDBizException.class, () -> exportExcel(reportList)).getMessage());
        assertStoredForPage(reportList, ReportException.ShowType.SHOW_NOTIFICATION_MSG, message);
    }

    @Test
    void timedOutCachedRowsAskToQueryAgain() {
        String raw = "Cache dataset not found or timed out: ds1";
        // A model whose row count throws the cached DataSet timeout error, so the export fails
        // before any row is read.
        ReportList reportList = ReportExportExample.createReportList("Sales", FIELDS, new AbstractReportListModel(List.of(), "reportlistap") {
            @Override
            public int getRowCount() {
                throw new AlgoException(raw);
            }
        });

        // The user gets a request to query again or refresh, while the page keeps the raw
        // AlgoException text, and progress still ends at 100.
        assertEquals("界面访问超时，请重新查询或刷新。", assertThrows(KDBizException.class, () -> exportExcel(reportList)).getMessage());
        assertEquals(100, ReportCacheManager.getInstance().getCache().getProgress(reportList.getView().getPageId()));
        assertStoredForPage(reportList, ReportException.ShowType.SHOW_NOTIFICATION_MSG, raw);
    }

    @Test
    void allColumnsHiddenOrNoRowsGiveANotificationAndNoFile() throws Exception {
        // POI's temporary files are counted first, so the check below can show the refused exports
        // leave none behind.
        long tempFiles = poiTempFiles();
        ReportList hidden = reportList(3);
        ReportList hiddenLargeData = largeDataReportList(3, 2);
        for (ReportList reportList : List.of(hidden, hiddenLargeData)) {
            // Every field of FIELDS gets a hidden configuration row, both in the plain list and in
            // the one loaded by batches.
            FIELDS.forEach(field -> reportList.getGridConfigRows().add(new GridConfigurationRow(field, true, null)));
        }
        assertEquals("", exportExcel(hidden));
        // Only the plain list's notifications are checked; the batch-loaded list is checked only
        // for its empty URL.
        assertEquals(List.of("报表字段全部隐藏时，无法导出。"), hidden.getView().getNotifications());
        assertEquals("", exportExcel(hiddenLargeData));
        // The streaming workbooks of the refused exports leave no temporary file behind.
        assertEquals(tempFiles, poiTempFiles());

        ReportList empty = reportList(0);
        assertEquals("", exportExcel(empty));
        // NormalPdfExport checks the row count before any column work, so with no rows it shows
        // the same no-data notification as the Excel export and returns "".
        assertEquals("", new ExportManager(empty).exportPdf(new PaperSetting("A4", false), Map.of()));
        assertEquals(List.of(NO_DATA, NO_DATA), empty.getView().getNotifications());
    }
}
