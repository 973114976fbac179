/*
 * Shared base for report-to-Excel export. It decides which columns are exported and in what order,
 * lets view plugins adjust the file name, merge rules and columns, and turns finished SXSSF
 * workbooks into download URLs. getExportColumn selects columns in a fixed sequence: user grid
 * configuration or initial field visibility, removal of operation columns plus the user format,
 * reordering by configuration, removal of columns without read rights, and finally the plugin
 * reset hook. Along the way a hide flag for each field key is collected into a map the caller
 * supplies. Files go either to the temp file cache or to the attachment file service; attachment
 * URLs are recorded in t_bas_report_files_path, and several attachment files are bundled into one
 * zip. The reportList field must be set before nearly any method runs, because almost all of them
 * reach the view through it.
 */
package kd.bos.report.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FlexReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportSysPublicParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.export.IExporter;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.report.proxy.ReportListProxy;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class AbstractReportExport {

	protected static final String BOS_FORM_CORE = "bos-form-core";

	protected static final String XLSX = ".xlsx";

	/**
	 * Owning report list control; the methods reach the view, page cache, plugins, flex split
	 * service and field rights through it.
	 */
	protected ReportList reportList; // 属主控件

	/**
	 * Filled lazily from reportList by getReportListProxy, so subclasses should read it through
	 * that method rather than directly.
	 */
	protected ReportListProxy reportListProxy;

	/**
	 * Created on first use by getExportDataProvider unless a subclass assigns one earlier.
	 */
	protected ExportDataProvider exportDataProvider;

	protected final static Log log = LogFactory.getLog(AbstractReportExport.class);

	/**
	 * Holds the event fired by exportInitialize, whose merge column rules list has had null and
	 * empty rules removed.
	 */
	protected ReportExportInitializeEvent exportInitializeEvent;

	/**
	 * Export cap in units of ten thousand rows; zero means not yet resolved, so getMaxExportSize
	 * resolves it once and reuses it on later calls.
	 */
	protected int maxExportLimit;

	protected ReportListProxy getReportListProxy() {
		if (reportListProxy == null) {
			reportListProxy = reportList.getReportListProxy();
		}
		return reportListProxy;
	}

	/** 递归设置组列上的user-format */
	protected void recurGroupColumnUserFormat(ReportColumnGroup column, FormatObject format) {
		// Operation columns are skipped, not removed, so they keep whatever format they already
		// had; nested groups are walked to any depth and only leaf columns receive the format.
		List<AbstractReportColumn> children = column.getChildren();
		if (children == null || children.isEmpty()) {
			return;
		}

		for (AbstractReportColumn col : children) {
			if (col instanceof ReportOperationColumn) {
				continue;
			}

			if (col instanceof ReportColumnGroup) {
				recurGroupColumnUserFormat((ReportColumnGroup) col, format);
			} else {
				col.setUserFormat(format);
			}
		}
	}

	/**
	 * Serializes the whole workbook into memory, then hands a byte stream of it to the temp file
	 * cache under formName plus .xlsx and returns the full URL from saveAsFullUrl; the fixed value
	 * 10000 is passed through unchanged. Both streams are closed in finally even when writing or
	 * saving fails.
	 */
	protected String writeFile(SXSSFWorkbook wb, String formName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			return CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsFullUrl(formName + XLSX, inStream, 10000);
		} finally {
			if (null != outStream) {
				outStream.close();
			}
			if (null != inStream) {
				inStream.close();
			}
		}
	}

	protected String getFilename(String name) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String currDateTime = dateFormat.format(new Date());
		String userName = RequestContext.get().getUserName();
		// The default name is name-timestamp-user, e.g. sales-<yyyyMMddHHmmssSSS>-<user name>.
		String fileName = name + "-" + currDateTime + "-" + userName;

		// A plugin may supply a custom name through setExcelName. Only the first entry is used, it
		// replaces the default name entirely, and an entry longer than 150 characters aborts the
		// export with a KDException.
		List<String> list = new ArrayList<>();
		setExcelName(list);
		if (!list.isEmpty()) {
			if (list.get(0).length() > 150) {
				throw new KDException(BosErrorCode.bOS,
						ResManager.loadKDString("报表导出的文件名长度不能超过150个字符。", "AbstractReportExport_0", BOS_FORM_CORE));
			} else {
				fileName = list.get(0);
			}
		}
		return fileName;
	}

	/**
	 * 设置导出excel名字
	 *
	 * @param list 报表自定义导出文件名称,只允许有一个
	 */
	protected void setExcelName(List<String> list) {
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy) reportList.getView()
				.getService(FormViewPluginProxy.class);
		// Only a ReportViewPluginProxy can fill the list; with any other proxy type the list stays
		// empty and the default name is kept.
		if (pluginProxy instanceof ReportViewPluginProxy) {
			((ReportViewPluginProxy) pluginProxy).setExcelName(list);
		}
	}

	protected String getExportFilePath(String fileName) {
		RequestContext ctx = RequestContext.getOrCreate();
		String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String uuid = UUID.randomUUID().toString();

		// Produces /tenant/account/reportExcel/yyyyMMdd/serviceAppId/uuid/fileName; the random
		// UUID segment keeps two exports with the same name on the same day from sharing a path.
		return String.format("/%s/%s/%s/%s/%s/%s/%s", ctx.getTenantId(), ctx.getAccountId(), "reportExcel", dateStr,
				reportList.getView().getServiceAppId(reportList.getView().getPageId()), uuid, fileName);
	}

	protected String writeFile2AttachmentFileService(SXSSFWorkbook wb, String fileName, String path)
			throws IOException {
		File temp = null;
		try {
			temp = File.createTempFile(UUID.randomUUID().toString(), XLSX);
			// The temp file is opened for reading before the workbook is written into it, and the
			// input stream is handed to upload only after write returns; the temp file is deleted
			// in finally, and a failed delete is only logged.
			try (FileInputStream inStream = new FileInputStream(temp); FileOutputStream outStream = new FileOutputStream(temp)) {
				wb.write(outStream);
				FileService service = FileServiceFactory.getAttachmentFileService();
				return service.upload(new FileItem(fileName, path, inStream));
			}
		} finally {
			if (temp != null) {
				boolean delete = temp.delete();
				if (!delete) {
					log.info("temp file delete failed, filename:{}", temp.getName());
				}
			}
		}
	}

	/**
	 * 保存文件并生成下载文件的URL
	 */
	public String saveExportFileAsUrl(String fileName, List<String> urls, Boolean isWriteFileByRedis) {
		// One URL from the temp cache is returned as is; otherwise it is recorded in the database
		// and expanded to a full attachment URL. Any other count, including an empty list, takes
		// the zip branch.
		if (urls.size() == 1) {
			String url = urls.get(0);
			if (!isWriteFileByRedis) {
				saveUrlsToDB(urls);
				url = UrlService.getAttachmentFullUrl(url);
			}
			return url;
		} else {
			// 生成的文件在文件服务器上
			fileName += ".zip";
			BatchDownloadRequest attachReq = new BatchDownloadRequest(fileName);
			List<BatchDownloadRequest.Dir> dirList = new ArrayList<>(10);
			String title = reportList.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
			BatchDownloadRequest.Dir titleDir = new BatchDownloadRequest.Dir(title);
			List<BatchDownloadRequest.File> fileList = new ArrayList<>(10);
			for (String url : urls) {
				// The entry name inside the zip comes from the stored file's real path, not from
				// the URL itself.
				String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
				String filename = StringUtils.getFilename(realPath);

				BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(filename, url);
				fileList.add(aFile);

			}
			titleDir.setFiles(fileList.toArray(new BatchDownloadRequest.File[fileList.size()]));
			dirList.add(titleDir);
			attachReq.setDirs(dirList.toArray(new BatchDownloadRequest.Dir[dirList.size()]));
			String path = getExportFilePath(fileName);
			File temp = null;
			String attachmentFullUrl;
			try {
				String fullFileName = getTempDir() + File.separator + fileName;
				temp = File.createTempFile(fullFileName, ".zip");
				try (OutputStream fos = new FileOutputStream(temp); InputStream in = new FileInputStream(temp)) {
					FileService fileService = FileServiceFactory.getAttachmentFileService();

					fileService.batchDownload(attachReq, fos, RequestContext.getOrCreate().getUserAgent());
					String url = fileService.upload(new FileItem(fullFileName, path, in));

					// The zip URL is appended to the caller's list, so the database record covers
					// the part files and the zip together.
					urls.add(url);
					saveUrlsToDB(urls);
					attachmentFullUrl = UrlService.getAttachmentFullUrl(url);
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				throw new KDException(BosErrorCode.bOS, e.getMessage());
			} finally {
				if (temp != null) {
					boolean delete = temp.delete();
					if (!delete) {
						log.info("report file delete fail,fileName: {}", temp.getAbsolutePath());
					}
				}
			}
			return attachmentFullUrl;

		}

	}

	private void saveUrlsToDB(List<String> urls) {
		try {
			String tableName = "t_bas_report_files_path";
			Date date = new Date();
			// Builds one parameter row per URL, each with a freshly generated id, tenant, account,
			// path, current user and one creation time shared by the whole batch.
			List<Object[]> sqlParams = new ArrayList<>(urls.size());
			for (String url : urls) {
				RequestContext rc = RequestContext.get();
				// @formatter:off
				SqlParameter[] params = { new SqlParameter(":FID", Types.BIGINT,
						IDService.get().genLongId(rc.getAccountId(), tableName)),
						new SqlParameter(":FTENANTID", Types.VARCHAR, rc.getTenantId()),
						new SqlParameter(":FACCOUNTID", Types.VARCHAR, rc.getAccountId()),
						new SqlParameter(":FPATH", Types.NVARCHAR, url),
						new SqlParameter(":FCREATORID", Types.BIGINT, rc.getCurrUserId()),
						new SqlParameter(":FCREATETIME", Types.TIMESTAMP, date) };
				// @formatter:on
				sqlParams.add(params);
			}
			// An empty list writes nothing.
			if (sqlParams.isEmpty()) {
				return;
			} else {
				try (TXHandle h = TX.notSupported("reportExport")) {
					String sql = String.format(
							"INSERT INTO %s (FID,FTENANTID,FACCOUNTID,FPATH,FCREATORID,FCREATETIME) VALUES (?, ?, ?, ?, ?, ?) ",
							tableName);
					DB.executeBatch(DBRoute.basedata, sql, sqlParams);
				}
			}
		} catch (Exception e) {
			log.error(String.format("插入报表文件记录表报错，共%s条记录，文件地址为：%s", urls.size(), Arrays.toString(urls.toArray())), e);
		}

	}

	protected ExportDataProvider getExportDataProvider(AbstractReportListModel listModel) {
		// The listModel argument is used only on the first call; later calls return the same
		// provider whatever model is passed.
		if (exportDataProvider == null) {
			exportDataProvider = new ExportDataFromCache(listModel);
		}
		return exportDataProvider;
	}

	private String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	protected void exportInitialize() {
		// Fires the export initialize event so plugins can add merge rules, then checks those
		// rules before they are used.
		exportInitializeEvent = new ReportExportInitializeEvent();
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy) reportList.getView()
				.getService(FormViewPluginProxy.class);
		if (pluginProxy instanceof ReportViewPluginProxy) {
			((ReportViewPluginProxy) pluginProxy).fireExportInitialize(exportInitializeEvent);
		}

		List<MergeColumnRule> mergeColumnRule = exportInitializeEvent.getMergeColumnRules();
		if (CollectionUtils.isNotEmpty(mergeColumnRule)) {
			Set<String> allMergeColumns = new HashSet<>(10);
			StringBuilder repeatMsg = new StringBuilder();
			for (Iterator<MergeColumnRule> iterator = mergeColumnRule.iterator(); iterator.hasNext();) {
				MergeColumnRule rule = iterator.next();
				List<String> mergeColumns = rule == null ? null : rule.getMergeColumns();
				// Null rules and rules without columns are removed from the event's own list, so
				// later readers of the event never see them.
				if (rule == null || CollectionUtils.isEmpty(mergeColumns)) {
					iterator.remove();
					continue;
				}
				for (String column : mergeColumns) {
					// A column named in more than one rule is collected once per repeat; e.g.
					// rules [a, b] and [b, c] add "b" followed by the separator.
					if (allMergeColumns.contains(column)) {
						repeatMsg.append(String.format("\"%s\"、", column));
					} else {
						allMergeColumns.add(column);
					}
				}
			}
			if (kd.bos.dataentity.utils.StringUtils.isNotBlank(repeatMsg.toString())) {
				// The trailing separator is dropped before formatting, and the export stops with a
				// KDBizException that lists every repeated column.
				repeatMsg = repeatMsg.deleteCharAt(repeatMsg.length() - 1);
				throw new KDBizException(String.format(
						ResManager.loadKDString("检测到导出Excel的合并规则中，字段%s存在多个合并条件，为避免冲突只能存在一个条件，请修改插件。",
								"AbstractReportExport_1", BOS_FORM_CORE),
						repeatMsg));
			}
		}

	}

	protected void endExport(final IExporter<AbstractReportColumn> exporter, int loopTimes) {
		exporter.setLoopTimes(loopTimes);
		exporter.endExport();
	}

	/**
	 * Returns the row cap as maxExportLimit times 10000, e.g. a limit of 5 gives 50000. It also
	 * stores the cap in the thread cache under report_export_maxExportSize for code on the same
	 * thread. maxExportLimit comes from the report's result limit when it has a non-zero count,
	 * else from the system parameter; once it is non-zero, neither is read again.
	 */
	protected int getMaxExportSize(ReportResultLimit limit) {
		// 用户录入的万级单位最大条数
		if (maxExportLimit == 0) {
			if (limit != null && limit.getLimitCount() != 0) {
				maxExportLimit = limit.getLimitCount() / 10000;
			} else {
				maxExportLimit = ReportSysPublicParameter.getMaxExportLimit();
			}
		}
		int maxExportSize = maxExportLimit * 10000;
		ThreadCache.put("report_export_maxExportSize", maxExportSize);
		return maxExportSize;

	}

	/**
	 * 删除没有字段读取权限的列或组
	 */
	protected boolean removeColumnNoReadFields(List<AbstractReportColumn> exportColumns) {
		boolean remove = false;
		for (Iterator<AbstractReportColumn> iterator = exportColumns.iterator(); iterator.hasNext();) {
			AbstractReportColumn column = iterator.next();
			// Groups are processed recursively. A group is dropped only when something beneath it
			// was removed and it ended up empty, so a group that was empty from the start stays.
			// The return value reports whether any column at any depth was removed.
			if (column instanceof ReportColumnGroup) {
				ReportColumnGroup group = (ReportColumnGroup) column;
				boolean removeChild = removeColumnNoReadFields(group.getChildren());
				remove = remove || removeChild;
				if (removeChild && group.getChildren().isEmpty()) {
					// 移除没有子列的组列
					iterator.remove();
				}
				continue;
			}

			if (column instanceof ReportColumn) {
				ReportColumn reportColumn = (ReportColumn) column;
				// Only plain ReportColumn entries are checked against field read rights; other
				// column types pass through untouched.
				if (!reportList.hasReadFieldRight(reportColumn.getFieldKey())) {
					iterator.remove();
					remove = true;
				}

			}
		}
		return remove;
	}

	/**
	 * 在无需查询导出excel的入口下，更新pageid
	 * 
	 * @param pageId 原ID
	 * @return 当入口参数中指定了无需查询导出的功能是，pageid从pageId变为pageId_noQueryExport
	 */
	String getPageId(String pageId) {
		// Blank ids are returned unchanged. Otherwise the suffix is added when the page cache
		// holds a DirectExportExcel value other than exportreport, e.g. page1 becomes
		// page1_noQueryExport.
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(pageId)) {
			String directExportExcel = reportList.getView().getPageCache().get("DirectExportExcel");
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(directExportExcel)
					&& !kd.bos.dataentity.utils.StringUtils.equals(directExportExcel, "exportreport")) {
				pageId = pageId + "_noQueryExport";
			}
		}
		return pageId;
	}

	/**
	 * Columns are changed in place along the way. On any exception the logged fallback returns the
	 * input list, which may already have been trimmed by init-field filtering or operation column
	 * removal.
	 */
	List<AbstractReportColumn> getExportColumn(List<AbstractReportColumn> columns, Map<String, Boolean> map) {
		try {
			List<GridConfigurationRow> configRows = Collections.emptyList();
			// 只有用户启用功能，而且应用没有禁用用户自定义表格才走表格配置导出
			if (!reportList.isDisableUserGridConfig()) {
				configRows = getReportListProxy().getUserGridConfigRows();
			}
			// Initial field visibility applies only when there is no usable grid configuration,
			// either because none is saved or because user grid configuration is disabled.
			if (CollectionUtils.isEmpty(configRows)) {
				Map<String, String> initFieldMap = new HashMap<>();
				List<Map<String, String>> initFieldList = reportList.getInitField();
				if (!CollectionUtils.isEmpty(initFieldList)) {
					initFieldMap = this.initFieldListToMap(initFieldList);
				}
				if (initFieldMap != null && !initFieldMap.isEmpty()) {
					this.removeByInitField(columns, initFieldMap);
				}
			}
			FormatObject format = getReportListProxy().getFormat();
			// Operation columns are removed and the user format applied before reordering, so the
			// configuration step works only on data columns.
			filterColumnAndSetUserFormat(columns, format);
			List<AbstractReportColumn> exportColumns = getReportColumnByConfig(configRows, columns, map);
			// Read rights are applied to the final ordered list, including group children rebuilt
			// from configuration.
			removeColumnNoReadFields(exportColumns);
			FormViewPluginProxy pluginProxy = (FormViewPluginProxy) reportList.getView()
					.getService(FormViewPluginProxy.class);
			// Plugins see the finished list last, after all filtering, and may still change it.
			if (pluginProxy instanceof ReportViewPluginProxy) {
				((ReportViewPluginProxy) pluginProxy).fireResetColumns(exportColumns);
			}
			return exportColumns;
		} catch (Exception e) {
			log.warn("getExportColumn error", e);
			return columns;
		}

	}

	List<AbstractReportColumn> getFlexSplitColumns(List<AbstractReportColumn> exportColumns,
			Map<String, Boolean> map) {
		List<GridConfigurationRow> configRows = Collections.emptyList();
		// 只有用户启用功能，而且应用没有禁用用户自定义表格才走表格配置导出 弹性字段按照值拆分时不支持个性化配置
		if (!reportList.isDisableUserGridConfig() && !reportList.getFlexColumnSplitService().isSpiltByValues()) {
			configRows = getReportListProxy().getUserGridConfigRows();
		}
		// A deep copy through serialization lets the split expand flex columns without altering
		// exportColumns; the list must be Serializable at runtime or the cast fails.
		List<AbstractReportColumn> flexSplitColumns = SerializationUtils.deserialize(SerializationUtils.serialize((Serializable) exportColumns));
		String param = reportList.getFlexColumnSplitService().getCallParam();
		// The service's call parameter is switched to bos_getAllFlexChildColumns only for the
		// split and put back afterwards, so other callers keep their own setting.
		reportList.getFlexColumnSplitService().setCallParam("bos_getAllFlexChildColumns");
		reportList.getFlexColumnSplitService().splitFlextColumn(flexSplitColumns, configRows);
		reportList.getFlexColumnSplitService().setCallParam(param);
		return getReportColumnByConfig(configRows, flexSplitColumns, map);

	}

	private void filterColumnAndSetUserFormat(List<AbstractReportColumn> columns, FormatObject format) {
		// Only top-level operation columns are removed here; those nested in groups are skipped by
		// recurGroupColumnUserFormat but stay in place.
		Iterator<AbstractReportColumn> iterator = columns.iterator();
		while (iterator.hasNext()) {
			AbstractReportColumn reportColumn = iterator.next();
			if (reportColumn instanceof ReportOperationColumn) {
				iterator.remove();
				continue;
			}

			if (reportColumn instanceof ReportColumnGroup) {
				recurGroupColumnUserFormat((ReportColumnGroup) reportColumn, format);
			} else {
				reportColumn.setUserFormat(format);
			}

		}
	}

	/**
	 * 按照用户表格配置过滤和排序导出列
	 */
	@SuppressWarnings("unchecked")
	private List<AbstractReportColumn> getReportColumnByConfig(List<GridConfigurationRow> configRows,
			List<AbstractReportColumn> columns, Map<String, Boolean> map) {
		// When there are no configuration rows or no columns, the same input list instance is
		// returned unchanged.
		if (!CollectionUtils.isEmpty(configRows) && !CollectionUtils.isEmpty(columns)) {
			List<AbstractReportColumn> exportColumns = new ArrayList<>(columns.size());
			List<String> columnKeys = new ArrayList<>(columns.size());
			Map<String, AbstractReportColumn> originColumnMap = new HashMap<>(columns.size());
			for (AbstractReportColumn reportColumn : columns) {
				if (reportColumn instanceof ReportOperationColumn) {
					continue;
				}
				String fieldKey = getFieldKey(reportColumn);
				// fseq columns bypass configuration and are placed ahead of every configured
				// column.
				if (kd.bos.dataentity.utils.StringUtils.equals("fseq", fieldKey)) {
					exportColumns.add(reportColumn);
					continue;
				}
				// 按合并映射转换字段标识
				fieldKey = (String) reportList.getMergeMap().getOrDefault(fieldKey, fieldKey);
				if (kd.bos.dataentity.utils.StringUtils.isBlank(fieldKey)) {
					continue;
				}
				// 处理下带有.号的字段，转换成新字段
				String replace = fieldKey.replace(".", "_");
				if (!columnKeys.contains(replace)) {
					originColumnMap.put(replace, reportColumn);
					columnKeys.add(replace);
				}
			}
			// 先获取用户表格自定义中支持导出的列
			LinkedList<String> orderedKeys = new LinkedList<>();
			Set<String> addedColumn = new HashSet<>(columns.size());
			for (GridConfigurationRow row : configRows) {
				// A configuration row with no matching column still records its hide flag in the
				// map. A matching row fixes the column's position and copies its text alignment
				// onto the column.
				AbstractReportColumn column = originColumnMap.get(row.getFieldKey());
				if (column == null) {
					map.put(row.getFieldKey(), row.isHide());
					continue;
				}
				orderedKeys.add(row.getFieldKey());
				addedColumn.add(row.getFieldKey());
				if (column instanceof ReportColumnGroup) {
					((ReportColumnGroup) column).setTextAlign(row.getTextAlign());
					handleReportColumnGroup((ReportColumnGroup) column, row, map);
				} else if (column instanceof FlexReportColumn) {
					handleFlexReportColumn((FlexReportColumn) column, row, map);
				} else if (column instanceof ReportColumn) {
					ColumnStyle style = ((ReportColumn) column).getStyle();
					if (style == null) {
						style = new ColumnStyle();
						((ReportColumn) column).setStyle(style);
					}
					style.setTextAlign(row.getTextAlign());
					map.put(((ReportColumn) column).getFieldKey(), row.isHide());
				}
			}

			// 添加顺延列
			for (String key : columnKeys) {
				if (addedColumn.contains(key)) {
					continue;
				}
				int index = findAnchor(key, columnKeys, orderedKeys, addedColumn);
				if (index >= 0) {
					orderedKeys.add(index, key);
				} else {
					orderedKeys.addLast(key);
				}
				addedColumn.add(key);
			}

			for (String key : orderedKeys) {
				exportColumns.add(originColumnMap.get(key));
			}
			return exportColumns;
		}
		return columns;
	}

	/**
	 * Searches the original order backwards for the nearest already placed key and returns the
	 * slot just after it. Failing that, it searches forwards and returns that neighbour's slot, so
	 * the key goes in front of it; -1 means append. Example: original [a, b, c, d] with
	 * configuration [d, a]: b goes after a, giving [d, a, b], then c goes after b, giving [d, a,
	 * b, c].
	 */
	private int findAnchor(String fieldKey, List<String> columns, LinkedList<String> orderedKeys,
			Set<String> addedColumn) {
		int index = columns.indexOf(fieldKey);
		for (int i = index - 1; i >= 0; i--) {
			String neighbor = columns.get(i);
			if (addedColumn.contains(neighbor)) {
				int neighborIndex = orderedKeys.indexOf(neighbor);
				if (neighborIndex != -1) {
					return neighborIndex + 1;
				}
			}
		}
		for (int i = index + 1; i < columns.size(); i++) {
			String neighbor = columns.get(i);
			if (addedColumn.contains(neighbor)) {
				int neighborIndex = orderedKeys.indexOf(neighbor);
				if (neighborIndex != -1) {
					return neighborIndex;
				}
			}
		}
		return -1;
	}

	private Map<String, String> initFieldListToMap(List<Map<String, String>> initFieldList) {
		// Maps each fieldkey to its isvisible string; when a field key appears twice, the later
		// entry wins.
		Map<String, String> resMap = new HashMap<>(initFieldList.size());
		for (Map<String, String> map : initFieldList) {
			resMap.put(map.get("fieldkey"), map.get("isvisible"));
		}
		return resMap;
	}

	@SuppressWarnings("unchecked")
	private void removeByInitField(List<AbstractReportColumn> columns, Map<String, String> initFieldMap) {
		// A column is removed only when its key is listed and its value does not parse as true
		// (case ignored). Missing keys keep the column, while null or any other text removes it.
		// Groups are recursed into but never removed, even if left empty.
		for (Iterator<AbstractReportColumn> iterator = columns.iterator(); iterator.hasNext();) {
			AbstractReportColumn column = iterator.next();
			if (column instanceof ReportColumnGroup) {
				removeByInitField(((ReportColumnGroup) column).getChildren(), initFieldMap);
			} else if (column instanceof ReportColumn) {
				String fieldKey = ((ReportColumn) column).getFieldKey();
				if (initFieldMap.containsKey(fieldKey)) {
					if (!Boolean.parseBoolean(initFieldMap.get(fieldKey))) {
						iterator.remove();
					}
				}
			}
		}
	}

	private void handleReportColumnGroup(ReportColumnGroup groupColumn, GridConfigurationRow row,
			Map<String, Boolean> map) {
		// Child configuration rows filter and reorder the group's children in place, recursing
		// with the same map.
		if (CollectionUtils.isNotEmpty(row.getChildren())) {
			// 递归获取自定义配置中子列
			List<AbstractReportColumn> children = getReportColumnByConfig(row.getChildren(),
					groupColumn.getChildren(), map);
			groupColumn.getChildren().clear();
			groupColumn.getChildren().addAll(children);
		}
		// 自定义配置中设置的是否隐藏字段优先，或组下面所有字段都隐藏那么组也隐藏
		boolean isHide = row.isHide() || allColumnUnderTheGroupAreHidden(groupColumn, map);
		map.put(groupColumn.getFieldKey(), isHide);

	}

	private void handleFlexReportColumn(FlexReportColumn flexColumn, GridConfigurationRow row,
			Map<String, Boolean> map) {
		// 自定义配置中设置的是否隐藏字段优先
		boolean isHide = row.isHide();
		// 如果没有隐藏处理一下
		if (!isHide && row.getFlexSplit() == 1 && !reportList.getFlexColumnSplitService().isSpiltByValues()) {
			isHide = row.getChildren().stream().allMatch(GridConfigurationRow::isHide);
		}
		map.put(flexColumn.getFieldKey(), isHide);

	}

	/**
	 * 列组底下所有字段都隐藏
	 */
	private Boolean allColumnUnderTheGroupAreHidden(ReportColumnGroup groupColumn, Map<String, Boolean> map) {
		// Any child missing from the map, or not hidden, makes the result false; a group without
		// children counts as hidden.
		Boolean isHide = Boolean.FALSE;
		List<AbstractReportColumn> children = groupColumn.getChildren();
		if (CollectionUtils.isNotEmpty(children)) {
			for (AbstractReportColumn column : children) {
				if (column instanceof ReportColumnGroup) {
					isHide = this.allColumnUnderTheGroupAreHidden((ReportColumnGroup) column, map);
				} else if (column instanceof ReportColumn) {
					isHide = map.get(((ReportColumn) column).getFieldKey());
				}
				if (isHide == null || !isHide.booleanValue()) {
					return Boolean.FALSE;
				}
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Returns null for column types other than groups and plain columns.
	 */
	private String getFieldKey(AbstractReportColumn column) {
		if (column instanceof ReportColumnGroup) {
			return ((ReportColumnGroup) column).getFieldKey();
		} else if (column instanceof ReportColumn) {
			return ((ReportColumn) column).getFieldKey();
		}
		return null;
	}

	void showNotification(String message, ReportException.ShowType showType) {
		// When the bos_export_invoke thread flag is true, the message is stored as a
		// ReportException in the report cache under the page id instead of being shown. Otherwise
		// it is shown as a tip, or as an error notification for any other show type.
		Object isInvoke = ThreadCache.get("bos_export_invoke");
		if (isInvoke instanceof Boolean && (boolean) isInvoke) {
			reportList.getReportCache().setException(reportList.getView().getPageId(),
					new ReportException(showType, message));
		} else {
			if (ReportException.ShowType.SHOW_TIP_NOTIFICATION == showType) {
				reportList.getView().showTipNotification(message);
			} else {
				reportList.getView().showErrorNotification(message);
			}
		}
	}

}
