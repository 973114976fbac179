/*
 * Plays the platform's part for the report export module: it sets up the request context and a
 * report list from a CSV file (first line: the field keys, also the captions; each further line
 * a row), then exports it through ExportManager to Excel and to PDF (A4, portrait) and prints
 * both URLs, the page's notifications and its report exception, if any.
 *
 * Usage: ReportExportExample <file.csv> [caption]
 */
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.export.ExportManager;

public class ReportExportExample {

    public static void main(String[] args) throws IOException {
        RequestContext.create("demo", "demo_account", 1L, "demo_user", "ReportExportExample");
        Path csv = Path.of(args[0]);
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(csv)) {
            if (!line.isBlank()) {
                lines.add(line.split(",", -1));
            }
        }
        List<String> fields = List.of(lines.get(0));
        ReportList reportList = createReportList(args.length > 1 ? args[1] : csv.getFileName().toString(), fields,
                new AbstractReportListModel(toRows(fields, lines.subList(1, lines.size())), "reportlistap") {
                });

        ExportManager exportManager = new ExportManager(reportList);
        printUrl("Excel", exportManager.exportExcel());
        printUrl("PDF", exportManager.exportPdf(new PaperSetting("A4", false), Map.of()));
        reportList.getView().getNotifications().forEach(System.out::println);
        ReportException exception = ReportCacheManager.getInstance().getCache().getException(reportList.getView().getPageId());
        if (exception != null) {
            System.out.println(exception.getMessage());
        }
    }

    /** The report list of a new report page, with one column per field key. */
    public static ReportList createReportList(String caption, List<String> fields, AbstractReportListModel model) {
        FormShowParameter showParameter = new FormShowParameter(new FormConfig(new LocaleString(caption)), "bos");
        IReportView view = new IReportView(UUID.randomUUID().toString(), "report_example", showParameter);
        model.setView(view);
        ReportList reportList = new ReportList(view, model, "reportlistap");
        for (String field : fields) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(field);
            column.setCaption(new LocaleString(field));
            reportList.getColumns().add(column);
        }
        return reportList;
    }

    /** One row per line of values, value by field key. */
    public static List<DynamicObject> toRows(List<String> fields, List<String[]> lines) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String[] line : lines) {
            DynamicObject row = new DynamicObject();
            for (int i = 0; i < fields.size() && i < line.length; i++) {
                row.set(fields.get(i), line[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private static void printUrl(String kind, String url) {
        if (!url.isEmpty()) {
            System.out.println(kind + ": " + url);
        }
    }
}
