/* Stand-in for the platform: the report list control, holding what the host gives it. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.export.ExcelExporter;
import kd.bos.report.proxy.ReportListProxy;

public class ReportList {

    public enum LimitType {
        EXPORT_LIMIT
    }

    private final IReportView view;

    private final AbstractReportListModel model;

    private final String key;

    private final List<AbstractReportColumn> columns = new ArrayList<>();

    private final List<GridConfigurationRow> gridConfigRows = new ArrayList<>();

    private final List<Map<String, String>> initField = new ArrayList<>();

    private final Map<String, String> mergeMap = new HashMap<>();

    private final Set<String> noReadRightFields = new HashSet<>();

    private final FlexColumnSplitService flexColumnSplitService = new FlexColumnSplitService();

    private boolean disableUserGridConfig;

    private String limitSceneCode;

    private ReportBatchQueryInfo byBatchInfo = new ReportBatchQueryInfo(false, 0);

    public ReportList(IReportView view, AbstractReportListModel model, String key) {
        this.view = view;
        this.model = model;
        this.key = key;
    }

    public IReportView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public AbstractReportListModel getAbstractReportModel() {
        return model;
    }

    public String getKey() {
        return key;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportListProxy getReportListProxy() {
        return new ReportListProxy(this);
    }

    public ReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    public ReportQueryParam getQueryParam(String pageId, AbstractReportListDataPlugin plugin) {
        return getReportCache().getReportTaskParam(pageId, key).getQueryParam();
    }

    public List<GridConfigurationRow> getGridConfigRows() {
        return gridConfigRows;
    }

    public boolean isDisableUserGridConfig() {
        return disableUserGridConfig;
    }

    public void setDisableUserGridConfig(boolean disableUserGridConfig) {
        this.disableUserGridConfig = disableUserGridConfig;
    }

    public List<Map<String, String>> getInitField() {
        return initField;
    }

    public Map<String, String> getMergeMap() {
        return mergeMap;
    }

    public Set<String> getNoReadRightFields() {
        return noReadRightFields;
    }

    public boolean hasReadFieldRight(String fieldKey) {
        return !noReadRightFields.contains(fieldKey);
    }

    public String getExcelExporter() {
        return ExcelExporter.class.getName();
    }

    public String getLimitSceneCode(LimitType limitType, String entityId) {
        return limitSceneCode;
    }

    public void setLimitSceneCode(String limitSceneCode) {
        this.limitSceneCode = limitSceneCode;
    }

    public FlexColumnSplitService getFlexColumnSplitService() {
        return flexColumnSplitService;
    }

    public ReportBatchQueryInfo getByBatchInfo() {
        return byBatchInfo;
    }

    public void setByBatchInfo(ReportBatchQueryInfo byBatchInfo) {
        this.byBatchInfo = byBatchInfo;
    }
}
