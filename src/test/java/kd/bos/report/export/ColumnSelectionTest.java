/*
 * Exercises how the Excel export picks and orders columns: from the user's grid configuration,
 * from initial visibility, operation columns and read rights, and from a view plugin that may drop
 * columns, add merge rules and name the file. Each test builds a report list through the shared
 * support class, exports it and reads back the header row and the data rows, or checks the message
 * of a refused export.
 */
package kd.bos.report.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.ReportViewPluginProxy;

import org.junit.jupiter.api.Test;

/** Which columns an Excel export writes, and in which order. */
class ColumnSelectionTest extends ExportTestSupport {

    @Test
    void userGridConfigurationOrdersAndHidesColumnsAndGroups() throws Exception {
        // Five columns, a to e, and one row; the expectations show a cell of column a in row 0
        // reads "a0".
        ReportList reportList = reportList(List.of("a", "b", "c", "d", "e"), 1);
        List<AbstractReportColumn> columns = reportList.getColumns();
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey("g");
        // c and d move into group g, which takes their place, so the top level reads a, b, g, e.
        group.getChildren().addAll(columns.subList(2, 4));
        columns.subList(2, 4).clear();
        columns.add(2, group);
        // The second argument marks a column hidden, as the expectations bear out: c and e, set to
        // true, are absent from the sheet, while d and a appear.
        GridConfigurationRow groupRow = new GridConfigurationRow("g", false, "center");
        groupRow.getChildren().add(new GridConfigurationRow("d", false, null));
        groupRow.getChildren().add(new GridConfigurationRow("c", true, null));
        // The configured order is g first, whose visible child d leads, then a, then e; b, with no
        // row of its own, comes right after a.
        reportList.getGridConfigRows().addAll(List.of(groupRow, new GridConfigurationRow("a", false, null), new GridConfigurationRow("e", true, null)));

        // b has no configuration row: it follows its configured neighbour a.
        assertEquals(List.of(List.of("d", "a", "b"), List.of("d0", "a0", "b0")), readSheet(exportExcel(reportList)));

        // With user configuration turned off, the group's children come back in place and all five
        // columns show in their list order.
        reportList.setDisableUserGridConfig(true);
        assertEquals(List.of("a", "b", "c", "d", "e"), readSheet(exportExcel(reportList)).get(0));
    }

    @Test
    void initialVisibilityOperationColumnsAndReadRightsLeaveColumnsOut() throws Exception {
        // Four plain columns plus an operation column; only a and d are expected to survive.
        ReportList reportList = reportList(List.of("a", "b", "c", "d"), 1);
        ReportOperationColumn operation = new ReportOperationColumn();
        operation.setFieldKey("op");
        operation.setCaption(new LocaleString("op"));
        reportList.getColumns().add(operation);
        // An initial field entry with isvisible "false" hides b, while "true" keeps d; c is left
        // out for lack of read right, and op, the operation column, does not reach the sheet
        // either.
        reportList.getInitField().add(Map.of("fieldkey", "b", "isvisible", "false"));
        reportList.getInitField().add(Map.of("fieldkey", "d", "isvisible", "true"));
        reportList.getNoReadRightFields().add("c");

        assertEquals(List.of(List.of("a", "d"), List.of("a0", "d0")), readSheet(exportExcel(reportList)));
    }

    @Test
    void pluginResetsColumnsAndNamesTheFile() throws Exception {
        ReportList reportList = reportList(1);
        // setExcelName supplies the file name, fireExportInitialize adds merge rules, and
        // fireResetColumns edits the column list before anything is written.
        setPlugin(reportList, new ReportViewPluginProxy() {
            @Override
            public void setExcelName(List<String> list) {
                list.add("custom");
            }

            @Override
            public void fireExportInitialize(ReportExportInitializeEvent event) {
                event.getMergeColumnRules().add(new MergeColumnRule(List.of("a", "b")));
                // A null merge rule next to a real one does not stop the export.
                event.getMergeColumnRules().add(null);
            }

            @Override
            public void fireResetColumns(List<AbstractReportColumn> columns) {
                // Removing the first column drops a, leaving b and c, as the assertion below
                // expects.
                columns.remove(0);
            }
        });

        String url = exportExcel(reportList);

        assertTrue(url.endsWith("/custom.xlsx"), url);
        assertEquals(List.of(List.of("b", "c"), List.of("b0", "c0")), readSheet(url));
    }

    @Test
    void pluginNameTooLongOrColumnInTwoMergeRulesIsRefused() {
        ReportList longName = reportList(1);
        setPlugin(longName, new ReportViewPluginProxy() {
            @Override
            public void setExcelName(List<String> list) {
                // 151 characters, one over the 150 the message allows.
                list.add("n".repeat(151));
            }
        });
        assertEquals("报表导出的文件名长度不能超过150个字符。", assertThrows(KDBizException.class, () -> exportExcel(longName)).getMessage());

        ReportList twoRules = reportList(1);
        setPlugin(twoRules, new ReportViewPluginProxy() {
            @Override
            public void fireExportInitialize(ReportExportInitializeEvent event) {
                event.getMergeColumnRules().add(new MergeColumnRule(List.of("a", "b")));
                // Both rules name a and b; the refusal lists the shared fields in the order the
                // second rule gives them, b then a, and leaves out c, which only one rule names.
                event.getMergeColumnRules().add(new MergeColumnRule(List.of("b", "c", "a")));
            }
        });
        assertEquals("检测到导出Excel的合并规则中，字段\"b\"、\"a\"存在多个合并条件，为避免冲突只能存在一个条件，请修改插件。",
                assertThrows(KDBizException.class, () -> exportExcel(twoRules)).getMessage());
    }
}
