/*
 * Exports a report list to one or more .xlsx files and returns the string produced by
 * saveExportFileAsUrl, or an empty string when nothing is exported or the export is stopped.
 * normalExportExcel decides whether to ask the report's query plugin for fresh export DataSets or
 * to use the rows already held in the list model. splitExcelExport then picks a matching export
 * data provider and walks it in batches of up to getExportFileBatchSize rows. Each batch goes to
 * largeDataExportExcelPerBatch, which streams rows page by page into an SXSSF workbook and stores
 * the file. Progress and limit messages are kept in the report cache under the page id, and
 * DataSets taken from the plugin are closed when export ends.
 */
package kd.bos.report.export;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.RowCellStyle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportListDataPlugin;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportExportDataResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.export.IExporter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.kingscript.host.HostObjectUtil;

import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class NormalExcelExport extends AbstractReportExport {


    /**
     * Only the report list is set here; reportListProxy is assigned in normalExportExcel and
     * exportDataProvider in splitExcelExport, so the batch method relies on that order of calls.
     */
    public NormalExcelExport(ReportList reportList) {
        this.reportList = reportList;
    }

    /**
     * Entry point for a direct export. The plugin query is skipped when the thread's export type
     * is ExportReportWithCache or the system property bos.reportList.exportFormDataSet is false.
     * In those cases exportDataSet stays null and rows come from the list model.
     */
    @SdkInternal
    protected String normalExportExcel() {
        List<ReportExportDataResult> exportDataSet = null;
        reportListProxy = getReportListProxy();
        AbstractReportListModel listModel = this.reportList.getAbstractReportModel();
        // When no export type is set yet, DirectExportExcel is stored, so later reads of
        // report:type in the same thread see the same value.
        Object exportOperate = ThreadCache.get("report:type");
        if (exportOperate == null) {
            exportOperate = "DirectExportExcel";
            ThreadCache.put("report:type", exportOperate);
        }
        if (!StringUtils.equals(exportOperate.toString(), "ExportReportWithCache")){
            if (Boolean.parseBoolean(System.getProperty("bos.reportList.exportFormDataSet", "true"))) {
                exportDataSet = doQueryExportData();
            }
        }
        // A null result with an empty model ends here with a tip. An empty but non-null list
        // passes this check, and splitExcelExport then reads from the cache.
        if (exportDataSet == null && listModel.getRowCount() == 0) {
            showNotification(ResManager.loadKDString("暂无数据，请先进行查询再尝试导出。", "ReportList_0", BOS_FORM_CORE), ReportException.ShowType.SHOW_TIP_NOTIFICATION);
            return "";
        }

        try {
            return this.splitExcelExport(listModel, exportDataSet);
        } finally {
             if(!CollectionUtils.isEmpty(exportDataSet)){
                for(ReportExportDataResult result : exportDataSet){
                    if(result != null && result.getDataSet()!=null) {
                        result.getDataSet().close();
                    }
                }
             }
        }
    }

    /**
     * Runs the report query plugin's export again for the current page. It returns null when no
     * task parameter or plugin is found, which tells the caller to fall back on the list model.
     */
    private List<ReportExportDataResult> doQueryExportData() {
        String pageId = reportList.getView().getPageId();
        String directExportExcel = reportList.getView().getPageCache().get("DirectExportExcel");
        // A non-empty DirectExportExcel page cache value other than exportreport makes the task
        // parameter be looked up under the page id plus _noQueryExport.
        if (StringUtils.isNotEmpty(directExportExcel) && !StringUtils.equals(directExportExcel,"exportreport")) {
            pageId = pageId + "_noQueryExport";
        }
        ReportTaskParam param = this.reportList.getReportCache().getReportTaskParam(pageId, this.reportList.getKey());
        if (param == null) {
            return null;
        }
        IReportListDataPlugin reportPlugin = param.initQueryPlugin();
        if (reportPlugin == null) {
            return null;
        } else {

            ReportQueryParam queryParam;
            Object selectedObj;
            try {
                // The query parameter and the selection are read against the unwrapped plugin
                // instance, not its proxy.
                AbstractReportListDataPlugin hostObject = this.getHostObject(reportPlugin);

                queryParam = this.reportList.getQueryParam(pageId, hostObject);

                selectedObj = this.getSelectObject(pageId, param, hostObject);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new KDException(String.format(ResManager.loadKDString("%1$s类不存在属性%2$s或%3$s", "ReportList_6", BOS_FORM_CORE), "AbstractReportListDataPlugin", "queryParam", "selectedObj"));
            }

            try {
                // A single DataSet from export takes precedence and becomes one sheet named
                // sheet1. Only when export returns null is exportWithSheet asked for a list of
                // sheets.
                DataSet export = reportPlugin.export(queryParam, selectedObj);
                if (export != null) {
                    // Anonymous ArrayList subclass whose instance initializer adds the single
                    // result.
                    return new ArrayList() {
                        {
                            this.add(new ReportExportDataResult("sheet1", export));
                        }
                    };
                } else {
                    return reportPlugin.exportWithSheet(queryParam, selectedObj);
                }
            } catch (KDBizException e) {
                throw new KDBizException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportList_4", BOS_FORM_CORE, e.getMessage()));
            } catch (Throwable e) {
                throw new KDException(e, BosErrorCode.reportQueryError, ResManager.loadKDString("报表查询错误：{0}。", "ReportList_4", BOS_FORM_CORE, e.getMessage()));
            }
        }
    }

    /**
     * Proxy instances are resolved through HostObjectUtil to their host object; any other plugin
     * is cast directly.
     */
    private AbstractReportListDataPlugin getHostObject(IReportListDataPlugin reportPlugin) {
        return !(reportPlugin instanceof Proxy) ? (AbstractReportListDataPlugin)reportPlugin : (AbstractReportListDataPlugin)HostObjectUtil.getHostObject(reportPlugin);
    }

    /**
     * Writes the cached selection into the plugin's private selectedObj field by reflection before
     * export runs. A null selection leaves the field untouched, and the value is returned either
     * way. NoSuchFieldException or IllegalAccessException propagate to doQueryExportData.
     */
    private Object getSelectObject(String pageId, ReportTaskParam param, AbstractReportListDataPlugin reportPlugin) throws NoSuchFieldException, IllegalAccessException {
        Field selectedObjField = AbstractReportListDataPlugin.class.getDeclaredField("selectedObj");
        selectedObjField.setAccessible(true);
        Object selectedObj = this.reportList.getReportCache().getOtherQueryParam(param, pageId);
        if (selectedObj != null) {
            selectedObjField.set(reportPlugin, selectedObj);
        }

        return selectedObj;
    }

    /**
     * Returns the URL string for all batch files, or an empty string when there are no rows, the
     * export is stopped, or a batch fails without a message.
     */
    private String splitExcelExport(AbstractReportListModel listModel, List<ReportExportDataResult> exportData) {
        exportInitialize();

        // Filled by getExportColumn and later shared with the exporter and getFlexSplitColumns in
        // every batch.
        Map<String, Boolean> map = new HashMap<>();
        List<AbstractReportColumn> columns = this.reportListProxy.getColumnList(listModel);
        List<ReportColumn> cols = this.reportListProxy.getReportColumnList(columns, true);
        List<AbstractReportColumn> exportColumns = this.getExportColumn(columns, map);
        int maxExcelRows = getExportFileBatchSize();
        int maxExportSize = getMaxExportSize(null);
        int exportRowCount = 0;
        int startIndex = 0;
        int batchCount = 0;
        List<String> urls = new ArrayList<>(10);
        String title = reportList.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
        String fileName = this.getFilename(title);
        // With no plugin data, the provider reads the rows already loaded in the list model.
        if (CollectionUtils.isEmpty(exportData)) {
            this.exportDataProvider = new ExportDataFromCache(listModel);
        } else {
            // The sequence column (fseq, frozen, integer) is added at position 0 of the list's own
            // columns only on the DataSet path. It appears in reportColumnList only when the task
            // result has no column list.
            this.addSeqColumn(reportList.getColumns());
            List<ReportColumn> reportColumnList;
            if (listModel.getReportTaskResult()!=null && listModel.getReportTaskResult().getReportColumnList() != null){
                 reportColumnList = listModel.getReportTaskResult().getReportColumnList();
            }else{
                 reportColumnList = this.reportListProxy.getReportColumnList(this.reportList.getColumns(), true);
            }
            // One result keeps its own sheet name. Several results go to the multi-sheet provider,
            // which advances through them with moveToNextSheet.
            if (exportData.size() == 1) {
                this.exportDataProvider = new ExportDataFromDataSet(exportData.get(0).getDataSet(), exportData.get(0).getSheetName(), this.reportList.getView().getModel().getDataEntityType(), reportColumnList, listModel.getPageId(), listModel.getCtrlId(), this.reportList);
            } else {
                this.exportDataProvider = new ExportDataFromDataSetWithSheet(exportData, this.reportList.getView().getModel().getDataEntityType(), reportColumnList, listModel.getPageId(), listModel.getCtrlId(), this.reportList);
            }
        }

        // Each batch of up to maxExcelRows rows is written to its own file
        while(!this.getExportDataProvider(listModel).isLast(startIndex)) {
            try {
                String fileNameBatch = fileName;
                // Batch files are named fileName, fileName_1, fileName_2 and so on.
                if (batchCount > 0) {
                    fileNameBatch = fileName + "_" + batchCount;
                }

                // Progress is set to 5 when the first batch starts, before it is written.
                if (batchCount == 0) {
                    this.reportList.getReportCache().setProgress(listModel.getPageId(), 5);
                }
                // A non-positive batch size stops the loop at once; exportRowCount stays 0 and the
                // no-data tip is shown.
                if (maxExcelRows <= 0) {
                    break;
                }

                // A stop request returns an empty string and discards the URLs collected so far.
                if (ExportManager.isStopExport(this.reportList.getView().getPageId(), this.reportList.getModel().getDataEntityType().getName())) {
                    return "";
                }

                ThreeTuple<Boolean, String, Integer> batchResult = this.largeDataExportExcelPerBatch(listModel, null, columns, cols, exportColumns, map, startIndex, maxExcelRows, exportRowCount, fileNameBatch);
                if (batchResult.item1) {
                    if (StringUtils.isNotBlank(batchResult.item2)) {
                        urls.add(batchResult.item2);
                    }

                    // startIndex always moves by the full batch size, whatever the batch returned.
                    // For example, with a batch size of 1,000,000 and 2,500,000 rows, batches
                    // start at 0, 1,000,000 and 2,000,000, and progress after the first batch is
                    // 1,000,000 × 100 / 2,500,000 = 40.
                    int lastRowCountExport = batchResult.item3;
                    exportRowCount += lastRowCountExport;
                    startIndex += maxExcelRows;
                    int total = this.getExportDataProvider(listModel).getRowCount();
                    if (total > 0) {
                        int progress = exportRowCount * 100 / total;
                        // Progress is held at 99 at most, including after the last batch, so this
                        // loop never reports 100.
                        if (progress > 100) {
                            progress = 99;
                        }

                        if (this.getExportDataProvider(listModel).isLast(startIndex)) {
                            progress = 99;
                        }

                        this.reportList.getReportCache().setProgress(listModel.getPageId(), progress);
                    }
                    ++batchCount;
                } else {
                    // A failed batch with a message is raised as an error. Without a message (the
                    // all-columns-hidden case), the export returns an empty string because the
                    // user was already notified.
                    if (StringUtils.isNotBlank(batchResult.item2)) {
                        throw new KDException(batchResult.item2);
                    }

                    return "";
                }
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                log.error(e);
                throw new KDException(e, BosErrorCode.systemError);
            }
        }

        if (exportRowCount == 0) {
            showNotification(ResManager.loadKDString("暂无数据，请先进行查询再尝试导出。", "ReportList_0", BOS_FORM_CORE), ReportException.ShowType.SHOW_TIP_NOTIFICATION);
            return "";
        } else {
            // Rows up to the limit have already been written. The message is stored as the page's
            // report exception, and the capacity limiter is called with one row over the limit and
            // set not to throw, so the files are still saved.
            boolean exceededExportLimit = this.getExportDataProvider(listModel).isExceededExportLimit();
            if (exceededExportLimit) {
                log.info("获取数据超过限制行数，limitCount={}", maxExportSize);
                String message = String.format(ResManager.loadKDString("本次导出超行数上限（%1$s万行），\r\n%2$s万行内数据导出成功，超出部分未导出。", "DataExcelExport_0", BOS_FORM_CORE), maxExportLimit, maxExportLimit);
                reportList.getReportCache().setException(reportList.getView().getPageId(), new ReportException(ReportException.ShowType.SHOW_MESSAGE, message));
                CapacityScene scene = new CapacityScene("bos.report.exporttotallimit", ResManager.loadKDString("报表导出行限流", "DataExcelExport_1", BOS_FORM_CORE), maxExportSize, true, true, true);
                scene.setMessageAppend(false);
                scene.setThrowExceptionWhenOverLimit(false);
                CapacityLimiter.limit(scene, maxExportSize + 1, message);
            }

            return this.saveExportFileAsUrl(fileName, urls, this.getExportDataProvider(listModel).isWriteFileByRedis());
        }
    }

    /**
     * Mutates the given list in place; each call inserts another sequence column at index 0.
     */
    private void addSeqColumn(List<AbstractReportColumn> columns) {
        ReportColumn seqCol = new ReportColumn();
        seqCol.setCaption(new LocaleString(ResManager.loadKDString("序号", "NormalExcelExport_1", BOS_FORM_CORE)));
        seqCol.setFieldKey("fseq");
        seqCol.setFreeze(true);
        seqCol.setFieldType("integer");
        columns.add(0, seqCol);
    }

    /**
     * Writes one workbook starting at startIndex with at most excelMaxrow rows. It returns (true,
     * url, rows written), with an empty url when no rows were written, or (false, null, 0) when
     * all report fields are hidden.
     */
    @SdkInternal
    protected ThreeTuple<Boolean, String, Integer> largeDataExportExcelPerBatch(AbstractReportListModel listModel, ReportBatchQueryInfo byBatchInfo, List<AbstractReportColumn> columns, List<ReportColumn> cols, List<AbstractReportColumn> exportColumns, Map<String, Boolean> map, int startIndex, int excelMaxrow, int exportedRowCount, String fileName) {
        SXSSFWorkbook wb = null;
        try {
            int rowCount = 0;
            // A new exporter instance is created by class name for every batch, so its state never
            // carries over between files.
            IExporter<AbstractReportColumn> exporter = (IExporter)Class.forName(this.reportList.getExcelExporter()).newInstance();
            // A window of -1 turns off automatic flushing; rows stay in memory until the explicit
            // flushRows after each page.
            wb = new SXSSFWorkbook(-1);
            // Sets the process-wide POI temp file strategy to plain File.createTempFile in the
            // default temp directory.
            TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy() {
                public File createTempFile(String prefix, String suffix) throws IOException {
                    return File.createTempFile(prefix, suffix);
                }
            });
            exporter.setWb(wb);
            exporter.setMap(map);
            exporter.setSearchCondition(this.reportList.getView().getPageCache().get("searchCondition"));
            boolean isFlexFieldSplit = false;
            List<AbstractReportColumn> flexSplitColumns = new ArrayList<>();

            // The first sheet is always entered because rowCount starts at 0. Further sheets are
            // entered only while the cumulative rowCount is below the batch size and the
            // provider can move to another sheet, which gets the rows the batch has left.
            while(rowCount == 0 || rowCount < excelMaxrow && this.getExportDataProvider(listModel).moveToNextSheet()) {
                int sheetMaxRow = excelMaxrow - rowCount;
                // times is sheetMaxRow / size rounded up. For example, 2,500 rows with a page size
                // of 1,000 give times 3, and the last page asks for 2,500 − 2 × 1,000 = 500 rows.
                int size = this.exportInitializeEvent.getExportPageSize();
                int times = sheetMaxRow / size;
                boolean hasMod = false;
                if (sheetMaxRow % size != 0) {
                    ++times;
                    hasMod = true;
                }

                SXSSFSheet sheet = wb.createSheet(this.getExportDataProvider(listModel).getSheetName());
                exporter.setCaption(this.reportList.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
                exporter.setSize(size);
                exporter.setSheetName(this.getExportDataProvider(listModel).getSheetName());
                exporter.setMergeColumnRules(this.exportInitializeEvent.getMergeColumnRules());

                for(int i = 0; i < times; ++i) {
                    exporter.setLoopTimes(i);
                    int rowSize = size;
                    if (i == times - 1 && hasMod) {
                        rowSize = sheetMaxRow - i * size;
                    }

                    DynamicObjectCollection data = this.getExportDataProvider(listModel).getRowData(startIndex + i * size, rowSize);
                    // An empty or null page ends the current sheet after flushing what was
                    // written.
                    if (data == null || data.size() == 0) {
                        sheet.flushRows();
                        break;
                    }

                    // Number formats are built from this page's data, so each page is formatted
                    // separately.
                    NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(data, cols);
                    listModel.preProcessExportData(exportColumns, data, numberFormatProvider);
                    List<RowCellStyle> rowCellStyles = new ArrayList<>();
                    // The empty style list is handed to the report view plugin proxy, so plugins
                    // can add row styles during preprocessing before the exporter reads them.
                    FormViewPluginProxy pluginProxy = (FormViewPluginProxy)listModel.getView().getService(FormViewPluginProxy.class);
                    if (pluginProxy instanceof ReportViewPluginProxy) {
                        ((ReportViewPluginProxy)pluginProxy).setRowStyles(rowCellStyles);
                    }

                    // Flex split columns are computed, and the report list is set on the exporter,
                    // only once per workbook.
                    if (!isFlexFieldSplit) {
                        flexSplitColumns = this.getFlexSplitColumns(exportColumns, map);
                        exporter.setReportList(this.reportList);
                        isFlexFieldSplit = true;
                    }

                    exporter.export(flexSplitColumns, data, numberFormatProvider, rowCellStyles);
                    rowCount += data.size();
                    sheet.flushRows();
                    IReportView reportView = (IReportView)this.reportList.getView();
                    // Reports the row offset where this page starts, counted from the rows
                    // exported in earlier batches.
                    reportView.setProgress(exportedRowCount + i * size);
                    // A page shorter than the page size means this sheet has no more rows.
                    if (data.size() < size) {
                        break;
                    }
                }

                this.endExport(exporter, times);
            }

            String url = "";
            // No file is stored when nothing was written, so the caller receives a blank url and
            // does not record it.
            if (rowCount > 0) {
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
            // An empty report header means every field is hidden. The user is notified and false
            // is returned instead of raising an error. Any other KDException is reported as a cell
            // text length problem and rethrown as systemError.
            if (e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                String sError = ResManager.loadKDString("报表字段全部隐藏时，无法导出。", "ReportList_2", BOS_FORM_CORE);
                this.showNotification(sError, ReportException.ShowType.SHOW_NOTIFICATION_MSG);
                return new ThreeTuple<>(false, null, 0);
            } else {
                this.showNotification(ResManager.loadKDString("检测到单元格字符超出Excel限制，导出失败。", "NormalExcelExport_0", BOS_FORM_CORE), ReportException.ShowType.SHOW_NOTIFICATION_MSG);
                throw new KDException(e, BosErrorCode.systemError, e.getMessage());
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        } finally {
            // Releases the streaming workbook's temporary files, whether or not a file was stored.
            if (wb != null) {
                wb.dispose();
            }
        }
    }

    /**
     * Rows per file defaults to 1,000,000 and can be changed with the system property
     * bos.reportList.exportFileBatchSize.
     */
    static int getExportFileBatchSize() {
        return Integer.getInteger("bos.reportList.exportFileBatchSize", 1000000);
    }
}
