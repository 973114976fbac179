/*
 * Writes a large report to Excel as a series of workbook files, one per batch, each holding up to
 * the configured maximum rows per sheet, with rows read from the cached report result through
 * ExportDataFromCache. largeDataExportExcel runs exportInitialize, then loops over batches. Before
 * each batch it calls ExportManager.isStopExport, then largeDataExportExcelPerBatch to fill, flush
 * and save one streamed workbook. The loop collects the returned URLs, updates progress, and stops
 * at the overall export cap or when every loaded row is written. saveExportFileAsUrl then combines
 * the collected URLs into the single returned path.
 */
package kd.bos.report.export;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.export.IExporter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.sdk.annotation.SdkInternal;

import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class LargeDataExcelExport extends AbstractReportExport {

    public LargeDataExcelExport(ReportList reportList) {
        this.reportList = reportList;
    }
    @SdkInternal
    public String largeDataExportExcel() {
        exportInitialize();
        AbstractReportListModel listModel = this.reportList.getAbstractReportModel();
        ReportByBatchTaskResult reportTaskResult = (ReportByBatchTaskResult) listModel.getReportTaskResult();

        // 报表原始输入列
        List<AbstractReportColumn> columns = this.getReportListProxy().getColumnList(listModel);
        // 数据转换列
        List<ReportColumn> cols = this.reportListProxy.getReportColumnList(columns, true);

        // 是否隐藏了所有表头列
        Map<String, Boolean> map = new HashMap<>();

        // 导出使用的列
        List<AbstractReportColumn> exportColumns = this.getExportColumn(columns, map);

        // 最大导出行数
        int maxExportSize = getMaxExportSize(null);
        ThreadCache.put("bos_report_limit_type", "largeDataExport");

        int exportRowCount = 0;
        boolean isLast = false;

        int lastRowCountExport;
        int startIndex = 0;
        int batchCount = 0;
        ThreeTuple<Boolean, String, Integer> batchResult = null;
        List<String> urls = new ArrayList<>(10);
        String title = this.reportList.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
        String fileName = getFilename(title);
        // isExceededExportLimit after the loop is read from this provider.
        this.exportDataProvider = new ExportDataFromCache(listModel);
        while (!isLast) {
            try {
                if (ExportManager.isStopExport(this.reportList.getView().getPageId(), this.reportList.getModel().getDataEntityType().getName())) {
                    return "";
                }

                // 文件名
                String fileNameBatch = fileName;
                // The first file uses the plain title-based name and later ones get a suffix; for
                // example, the third batch (batchCount 2) is named fileName_2.
                if (batchCount > 0) {
                    fileNameBatch = fileName + "_" + batchCount;
                }

                // 设置进度条，导出任务开始
                if (batchCount == 0) {
                    this.reportList.getReportCache().setProgress(listModel.getPageId(), 5);
                }

                ReportBatchQueryInfo byBatchInfo = this.reportListProxy.getByBatchInfo();
                // 获取每页Excel文件最大行数
                int maxExcelRows = byBatchInfo.getMaxExcelRowCountPerSheet();
                batchResult = this.largeDataExportExcelPerBatch(listModel, byBatchInfo, columns, cols, exportColumns, map, startIndex, maxExcelRows, exportRowCount, fileNameBatch);
                // A false result means the batch did not complete; if it carries a message it is
                // raised as KDException, otherwise the export ends with an empty path, as in the
                // cases where the batch already notified the user.
                if (batchResult.item1) {
                    lastRowCountExport = batchResult.item3;
                    exportRowCount += lastRowCountExport;
                    if (StringUtils.isNotBlank(batchResult.item2)) {
                        urls.add(batchResult.item2);
                    }

                    // && binds tighter than ||. Example: 250000 rows, all loaded, 100000 per file:
                    // the third batch starts at 200000 and writes 50000, and 200000 + 50000 >=
                    // 250000 ends the loop.
                    if (exportRowCount >= maxExportSize || reportTaskResult.getBatchLoadInfo().isAllBatchLoaded()
                            && startIndex + lastRowCountExport >= reportTaskResult.getRowCount()) {
                        isLast = true;
                    }

                    // Advances by the full per-file window rather than by the rows written,
                    // because each batch reads a fixed window starting at startIndex.
                    startIndex = startIndex + maxExcelRows;

                    // 设置进度条百分比
                    int total = reportTaskResult.getBatchLoadInfo().getEstimateTotalRowCount();

                    if (total > 0) {
                        // Example: 30000 of an estimated 120000 rows gives 25. An estimate that is
                        // too low can push the value past 100, so it is held at 99, as it is for
                        // the final batch.
                        int progress = (exportRowCount * 100) / total;
                        if (progress > 100) {
                            progress = 99;
                        }
                        if (isLast) {
                            progress = 99;
                        }

                        this.reportList.getReportCache().setProgress(listModel.getPageId(), progress);
                    }

                    batchCount++;
                    continue;
                }

                if (StringUtils.isNotBlank(batchResult.item2)) {
                    throw new KDException(batchResult.item2);
                }

                return "";
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                isLast = true;
                log.error(e);
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
        // Reached only after all batches succeed; zero rows means the cached result had no data to
        // write.
        if (exportRowCount == 0) {
            // 导出为空，提示“暂无数据，请先进行查询再尝试导出”
            String sError = ResManager.loadKDString("暂无数据，请先进行查询再尝试导出。", "ReportList_0", BOS_FORM_CORE);
            this.showNotification(sError, ReportException.ShowType.SHOW_TIP_NOTIFICATION);
            return "";
        }

        ReportResultLimit resultLimit = listModel.getReportCache().getReportResultLimit(getPageId(listModel.getPageId()), listModel.getCtrlId());

        // Either source of the limit triggers a message that rows up to the cap were exported and
        // the rest were left out; the files are still saved and returned.
        if (this.exportDataProvider.isExceededExportLimit() || resultLimit != null && resultLimit.isExceedLimitCount()) {
            log.info("获取数据超过限制行数，limitCount={}", maxExportSize);
            this.reportList.getReportCache().setException(this.reportList.getView().getPageId(),
                    new ReportException(ReportException.ShowType.SHOW_MESSAGE, String.format(ResManager.loadKDString("本次导出超行数上限（%1$s万行），\r\n%2$s万行内数据导出成功，超出部分未导出。", "DataExcelExport_0",
                            BOS_FORM_CORE), maxExportLimit, maxExportLimit)));
        }

        return this.saveExportFileAsUrl(fileName, urls, false);
    }
    @SdkInternal
    protected ThreeTuple<Boolean, String, Integer> largeDataExportExcelPerBatch(AbstractReportListModel listModel, ReportBatchQueryInfo byBatchInfo, List<AbstractReportColumn> columns, List<ReportColumn> cols, List<AbstractReportColumn> exportColumns, Map<String, Boolean> map, int startIndex, int excelMaxrow, int exportedRowCount, String fileName) {
        // Returns (true, URL or "", rows written) on success, and (false, null, 0) after telling
        // the user that all headers are hidden or a cell is too long; other failures are rethrown
        // as system errors.
        SXSSFWorkbook wb = null;
        try {
            int rowCount = 0;
            IExporter<AbstractReportColumn> exporter = (IExporter) Class.forName(this.reportList.getExcelExporter()).newInstance();
            // -1 turns off SXSSF's automatic row flushing, so rows stay in memory until flushRows
            // is called after each page.
            wb = new SXSSFWorkbook(-1);
            // TempFile's strategy is static, so this replaces POI's temp-file creation for the
            // whole JVM with plain File.createTempFile in the default temp directory.
            TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy() {
                @Override
                public File createTempFile(String prefix, String suffix) throws IOException {
                    return File.createTempFile(prefix, suffix);
                }
            });
            SXSSFSheet sheet = wb.createSheet("sheet1");
            exporter.setWb(wb);
            exporter.setCaption(this.reportList.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
            exporter.setSearchCondition(this.reportList.getView().getPageCache().get("searchCondition"));
            exporter.setMap(map);
            exporter.setSheetName("sheet1");
            exporter.setMergeColumnRules(this.exportInitializeEvent.getMergeColumnRules());

            int size = this.exportInitializeEvent.getExportPageSize();
            // Example: 100000 rows per file and a page size of 30000 give times 4 with hasMod
            // true, and the last page reads 100000 - 3*30000 = 10000 rows.
            int times = excelMaxrow / size;
            boolean hasMod = false;
            if (excelMaxrow % size != 0) {
                times = times + 1;
                hasMod = true;
            }
            exporter.setSize(size);
            boolean isFlexFieldSplit = false;
            List<AbstractReportColumn> flexSplitColumns = new ArrayList<>();
            for (int i = 0; i < times; ++i) {
                exporter.setLoopTimes(i);
                int rowSize = size;
                if (i == times - 1 && hasMod) {
                    rowSize = excelMaxrow - i * size;
                }

                // 从startIndex开始按页读取数据
                DynamicObjectCollection data = this.getExportDataProvider(listModel).getRowData(startIndex + i * size, rowSize);
                if (data != null && data.size() != 0) {
                    NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(data, cols);
                    listModel.preProcessExportData(exportColumns, data, numberFormatProvider);
                    // Flex split columns are computed, and the report list is given to the
                    // exporter, only on the first non-empty page; later pages reuse them.
                    if (!isFlexFieldSplit) {
                        flexSplitColumns = this.getFlexSplitColumns(exportColumns, map);

                        exporter.setReportList(this.reportList);
                        isFlexFieldSplit = true;
                    }
                    exporter.export(flexSplitColumns, data, numberFormatProvider);
                    rowCount += data.size();
                    // Writes the buffered page to the temp file, so memory holds at most one page
                    // of rows.
                    sheet.flushRows();

                    IReportView reportView = (IReportView) this.reportList.getView();
                    // Reports the rows written before this page (exportedRowCount + i*size), not
                    // counting the page just exported.
                    reportView.setProgress(exportedRowCount + i * size);
                    // A short page means the source has no more rows, so the remaining pages of
                    // this file are skipped.
                    if (data.size() < size) {
                        break;
                    }
                    continue;
                }

                // An empty or null page ends the batch; if it is the first page, rowCount stays 0
                // and no file is written.
                sheet.flushRows();
                break;
            }

            // endExport receives the planned number of pages, not the number actually read.
            this.endExport(exporter, times);

            String url = "";
            if (rowCount > 0) {
                // The provider decides where the file goes: writeFile, or the attachment file
                // service under an .xlsx path.
                if (this.getExportDataProvider(listModel).isWriteFileByRedis()) {
                    url = this.writeFile(wb, fileName);
                } else {
                    String path = this.getExportFilePath(fileName + XLSX);
                    url = this.writeFile2AttachmentFileService(wb, fileName + XLSX, path);
                }
            }

            return new ThreeTuple<>(true, url, rowCount);
        } catch (KDBizException e) {
            throw e;
        } catch (KDException e) {
            // Only these two error codes are shown to the user and turned into a false result; any
            // other KDException becomes a system error carrying its message.
            if (e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                // 报表字段全部隐藏时，无法导出。
                String sError = ResManager.loadKDString("报表字段全部隐藏时，无法导出。", "ReportList_2", BOS_FORM_CORE);
                this.showNotification(sError, ReportException.ShowType.SHOW_NOTIFICATION_MSG);
                return new ThreeTuple<>(false, null, 0);
            }

            if (e.getErrorCode().equals(BosErrorCode.paramError)) {
                this.showNotification(ResManager.loadKDString("检测到单元格字符超出Excel限制，导出失败。", "GridExcelExporter_2", "bos-form-mvc"), ReportException.ShowType.SHOW_NOTIFICATION_MSG);
                return new ThreeTuple<>(false, null, 0);
            }

            throw new KDException(e, BosErrorCode.systemError, e.getMessage());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        } finally {
            // Releases the streaming workbook's temporary files, whether or not a file was stored.
            if (wb != null) {
                wb.dispose();
            }
        }
    }

    private boolean isExceedLimitCount() {
        // Returns false when no limit record is cached for this page and control; the page id is
        // used as is, without getPageId.
        AbstractReportListModel reportModel = this.reportList.getAbstractReportModel();
        ReportResultLimit limit = reportModel.getReportCache().getReportResultLimit(reportModel.getPageId(), reportModel.getCtrlId());
        if (limit != null) {
            return limit.isExceedLimitCount();
        }

        return false;
    }
}
