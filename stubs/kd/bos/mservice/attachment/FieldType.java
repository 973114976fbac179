/* Stand-in for the platform, compile-only: the kind of field an attachment belongs to. */
package kd.bos.mservice.attachment;

public enum FieldType {
    ReportExportButton
}
