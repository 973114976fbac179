/*
 * Exports the rows held by a report list model to one PDF table: the caption as title, a header
 * row of the export columns' captions (as getExportColumn selects them, hidden ones left out) and
 * a row per data row. The paper comes from PaperSetting, and columnSetting gives a column's
 * relative width by field key (1 for columns it does not name). The file goes to the temp file
 * cache and its URL is returned, or an empty string when there is no row.
 */
package kd.bos.report.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportException;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

public class NormalPdfExport extends AbstractReportExport {

    public NormalPdfExport(ReportList reportList) {
        this.reportList = reportList;
    }

    public String exportPdf(PaperSetting info, Map<String, Object> columnSetting) {
        AbstractReportListModel listModel = this.reportList.getAbstractReportModel();
        ExportDataProvider provider = getExportDataProvider(listModel);
        if (provider.getRowCount() == 0) {
            showNotification(ResManager.loadKDString("暂无数据，请先进行查询再尝试导出。", "ReportList_0", BOS_FORM_CORE), ReportException.ShowType.SHOW_TIP_NOTIFICATION);
            return "";
        }

        Map<String, Boolean> map = new HashMap<>();
        List<AbstractReportColumn> exportColumns = getExportColumn(getReportListProxy().getColumnList(listModel), map);
        List<ReportColumn> columns = new ArrayList<>();
        for (ReportColumn column : getReportListProxy().getReportColumnList(exportColumns, true)) {
            if (!Boolean.TRUE.equals(map.get(column.getFieldKey()))) {
                columns.add(column);
            }
        }
        float[] widths = new float[columns.size()];
        for (int i = 0; i < widths.length; i++) {
            Object width = columnSetting == null ? null : columnSetting.get(columns.get(i).getFieldKey());
            widths[i] = width == null ? 1 : Float.parseFloat(width.toString());
        }

        String title = reportList.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
        Rectangle pageSize = PageSize.getRectangle(info.getPaperType());
        Document document = new Document(info.isLandscape() ? pageSize.rotate() : pageSize);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        PdfWriter.getInstance(document, outStream);
        document.open();
        document.add(new Paragraph(title));
        PdfPTable table = new PdfPTable(widths);
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        for (ReportColumn column : columns) {
            table.addCell(column.getCaption().getLocaleValue());
        }
        for (DynamicObject row : provider.getRowData(0, provider.getRowCount())) {
            for (ReportColumn column : columns) {
                Object value = row.get(column.getFieldKey());
                table.addCell(value == null ? "" : value.toString());
            }
        }
        document.add(table);
        document.close();
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(getFilename(title) + ".pdf", new ByteArrayInputStream(outStream.toByteArray()), 10000);
    }
}
