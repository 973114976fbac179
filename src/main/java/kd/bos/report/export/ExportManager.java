/*
 * Runs a report's Excel export under a concurrency limiter for the report's entity. It uses a
 * streamed, multi-file export when the batch info marks the data as large, and a single-pass
 * export otherwise; it also forwards PDF export. While the limiter is held, exportExcel records in
 * ThreadCache and in a shared distributed cache which concurrency ID and page own the export.
 * isStopExport, which the export loops call between batches, then uses these records to tell
 * whether the user stopped the export, a newer export by the same user replaced it, or the scene's
 * lock timeout passed. Handled failures are written to the report cache as progress 100 plus an
 * exception before being rethrown, and the page-cache export flags are reset to "false" on every
 * exit.
 */
package kd.bos.report.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportException;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.report.ReportList;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class ExportManager {

    /**
     * Shared by all instances and threads; entries are keyed by account, user, entity and
     * "export", and hold the owning concurrentid and pageid written by recordConcurrencyLimitId.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("report-cache-concurrentlimit", new DistributeCacheHAPolicy());

    private ReportList reportList;

    private static final Log log = LogFactory.getLog(ExportManager.class);

    public ExportManager(ReportList reportList) {
        this.reportList = reportList;
    }

    /**
     * excel导出。
     *
     * @return 导出文件的下载路径
     */
    public String exportExcel() {
        // 获取当前Form标识
        String entityNumber = reportList.getModel().getDataEntityType().getName();
        String sceneCode;

        FormShowParameter formShowParameter = reportList.getView().getFormShowParameter();
        // Only the exact string "false" turns limiting off, by passing an empty scene code to the
        // limiter; a missing parameter or any other value keeps the report's export scene.
        if (formShowParameter != null && formShowParameter.getCustomParam("bos_reportConcurrencyExportLimit") != null && StringUtils.equals("false", (CharSequence) formShowParameter.getCustomParam("bos_reportConcurrencyExportLimit"))) {
            sceneCode = "";
        } else {
            sceneCode = reportList.getLimitSceneCode(ReportList.LimitType.EXPORT_LIMIT, reportList.getView().getEntityId());
        }

        // try-with-resources releases the limiter slot whether the export returns or throws; when
        // acquire fails, the AcquireFailedException becomes the "limit reached" message below.
        try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(sceneCode, reportList.getView().getEntityId())) {
            // Stored as text so that isStopExport on this thread can skip the takeover and timeout
            // checks when no limit applies.
            ThreadCache.put("bos_noLimit", String.valueOf(limiter.getNoLimit()));
            // 缓存限流id
            if (!limiter.getNoLimit()) {
                String concurrentID = limiter.getConcurrentID();
                // The entity name is passed as entityId, which is the same value both callers
                // later pass to isStopExport, so the cache keys match.
                this.recordConcurrencyLimitId(sceneCode, entityNumber, this.reportList.getView().getPageId(), concurrentID);
            }

            String path;
            if (this.reportList.getReportListProxy().getByBatchInfo().isLargeData()) {
                path = new LargeDataExcelExport(this.reportList).largeDataExportExcel();
            } else {
                path = new NormalExcelExport(this.reportList).normalExportExcel();
            }

            // Checked again after the export, so a stop during the last batch discards the
            // produced path and returns an empty string; a takeover or timeout thrown from here is
            // handled by the catch blocks below.
            if (isStopExport(this.reportList.getView().getPageId(), entityNumber)) {
                return "";
            }

            return path;
        } catch (AlgoException e) {
            String message = e.getMessage();
            log.error("报表导出报错", e);
            // A dataset-timeout message from the algo layer is replaced by a localized hint to
            // query again; the cached exception below still carries the raw message.
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "ExportManager_0", "bos-form-core");
            }
            // Progress 100 marks the task as finished for the page, and the stored exception lets
            // the page show the message as a notification.
            ReportCacheManager.getInstance().getCache().setProgress(reportList.getView().getPageId(), 100);
            ReportCacheManager.getInstance().getCache().setException(reportList.getView().getPageId(),
                    new ReportException(ReportException.ShowType.SHOW_NOTIFICATION_MSG, e.getMessage()));
            throw new KDBizException(message);
        } catch (AcquireFailedException e) {
            String msg = ResManager.loadKDString("该报表支持的并发导出任务已达上限，请稍后再试。", "ExportManager_3", "bos-form-core");
            ReportCacheManager.getInstance().getCache().setProgress(reportList.getView().getPageId(), 100);
            ReportCacheManager.getInstance().getCache().setException(reportList.getView().getPageId(),
                    new ReportException(ReportException.ShowType.SHOW_NOTIFICATION_MSG, msg));
            throw new KDBizException(msg);
        } catch (KDBizException e) {
            log.error("报表导出报错", e);
            ReportCacheManager.getInstance().getCache().setProgress(reportList.getView().getPageId(), 100);
            ReportCacheManager.getInstance().getCache().setException(reportList.getView().getPageId(),
                    new ReportException(ReportException.ShowType.SHOW_NOTIFICATION_MSG, e.getMessage()));
            throw e;
        } catch (KDException e) {
            log.error("报表导出报错", e);
            ReportCacheManager.getInstance().getCache().setProgress(reportList.getView().getPageId(), 100);
            ReportCacheManager.getInstance().getCache().setException(reportList.getView().getPageId(),
                    new ReportException(ReportException.ShowType.SHOW_NOTIFICATION_MSG, e.getMessage()));
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on every exit, clearing the stop request and the in-progress marker so the next
            // export on this page starts fresh.
            reportList.getView().getPageCache().put("isStopExport", "false");
            reportList.getView().getPageCache().put("isReportExport", "false");
        }

    }

    public String exportPdf(PaperSetting info, Map<String, Object> columnSetting) {
        // Delegates directly, with no limiter and no stop checks.
        return new NormalPdfExport(this.reportList).exportPdf(info, columnSetting);
    }


    /**
     * 将URL写入到附件库的关联表
     *
     * @param path URL
     */
    private void writeFileRight(String path) {
        // Blank paths and temporary download links are not registered; any other URL is sent as a
        // single record marked as a successful report-export attachment of this entity.
        if (StringUtils.isBlank(path)) {
            return;
        }
        if (path.contains("tempfile/download.do?configKey")) {
            return;
        }
        List<AttachmentInfo> attachmentInfoList = new ArrayList<>(1);
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setAppId(reportList.getView().getFormShowParameter().getAppId());
        attachmentInfo.setEntityNum(reportList.getView().getEntityId());
        attachmentInfo.setDownloadUrl(path);
        attachmentInfo.setSyncStatus(SyncStatus.Success);
        attachmentInfo.setFieldType(FieldType.ReportExportButton);
        attachmentInfo.setWriteMapping(true);
        attachmentInfoList.add(attachmentInfo);
        String appId = reportList.getView().getFormShowParameter().getServiceAppId();
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        // The attachment service is reached through the dispatch service of the app resolved from
        // the form's service app id, invoking writeBillFileMapping by name with the list as its
        // only argument.
        DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, serviceAppId);
        service.invoke("kd.bos.service.ServiceFactory", IAttachmentService.class.getSimpleName(), "writeBillFileMapping", new Object[]{attachmentInfoList});
    }


    // 检查用户是否停止了导出，根据pagecache缓存的"isStopExport"状态来知晓
    static boolean isStopExport(String pageId, String entityId) {
        // Checks run in order: the explicit stop flag, the no-limit shortcut, takeover by another
        // page, then lock timeout. Only KDBizException escapes; any other failure is logged and
        // treated as "not stopped".
        try {
            DistributeSessionlessCache pageCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true));
            // Reads the page cache straight from the distributed cache with the account-prefixed
            // page key, because this static method has no view.
            String isStopExport = (String) pageCache.get(CacheKeyUtil.getAcctId() + ".pagecache." + pageId, "isStopExport");
            if ("true".equals(isStopExport)) {
                return true;
            }

            // 不限流时，不判断是否阻塞和超时
            Object noLimit = ThreadCache.get("bos_noLimit");
            if (noLimit != null && StringUtils.equals("true", noLimit.toString())) {
                return false;
            }

            Map<String, String> data = cache.getAll(String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), RequestContext.get().getUserId(), entityId, "export"));
            if (data != null && data.size() > 0) {
                String concurrentID = data.get("concurrentid");
                Object currentID = ThreadCache.get("concurrentid");
                // Throws only when the cached owner is a different page and its concurrent ID
                // differs from the one this thread recorded; a thread that recorded no ID is never
                // stopped this way.
                if (!StringUtils.equals(pageId, data.get("pageid")) && StringUtils.isNotEmpty(concurrentID) && currentID != null && !StringUtils.equals(concurrentID, currentID.toString())) {
                    throw new KDBizException(ResManager.loadKDString("该报表进行的导出任务已经被终止。", "ExportManager_2", "bos-form-core"));
                }
            }

            Object sceneCode = ThreadCache.get("export_sceneCode");
            if (sceneCode != null && StringUtils.isNotEmpty(sceneCode.toString())) {
                long startTime = (Long) ThreadCache.get("export_startTime");
                ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode.toString());
                // getLockTimeout is in seconds. Example: with 600 seconds and a start 601000 ms
                // ago, 601000 > 600000, so the export is reported as timed out.
                if (System.currentTimeMillis() - startTime > scene.getLockTimeout() * 1000L) {
                    throw new KDBizException(ResManager.loadKDString("该报表进行的导出任务已经超时。", "ExportManager_4", "bos-form-core"));
                }
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.warn("判断当前导出是否终止异常", e);
        }


        return false;
    }

    private void recordConcurrencyLimitId(String sceneCode, String entityId, String pageId, String concurrentID) {
        // Start time and scene code are always stored for the timeout check. The owner record is
        // written only for scenes limited to one export per user, so a newer export by that user
        // overwrites it and makes the older one fail in isStopExport. Failures are only logged, so
        // the export continues.
        try {
            long startTime = System.currentTimeMillis();
            ThreadCache.put("export_startTime", startTime);
            ThreadCache.put("export_sceneCode", sceneCode);
            ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
            if (scene != null && scene.isSingleUserLimit1()) {
                Map<String, String> data = new HashMap<>(3);
                data.put("concurrentid", concurrentID);
                data.put("pageid", pageId);
                cache.put(String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), RequestContext.get().getUserId(), entityId, "export"), data);
                ThreadCache.put("concurrentid", concurrentID);
            }
        } catch (Exception e) {
            log.warn("缓存限流信息异常", e);
        }
    }

    private String parseUrl(String url) {
        // Returns the "path" query value, or the whole URL when it has no "?". Example:
        // "a/b?x=1&path=f.xlsx" gives "f.xlsx"; a query without a path key gives null.
        String[] parseStr = url.split("\\?");
        if (parseStr.length > 1) {
            String[] pairs = parseStr[1].split("&");
            Map<String, String> params = new HashMap<>(pairs.length);
            for (int i = 0; i < pairs.length; i++) {
                String pair = pairs[i];
                String[] keyValue = pair.split("=");
                params.put(keyValue[0], keyValue[1]);
            }
            return params.get("path");
        }
        return url;
    }
}
