/* Stand-in for the platform: a style a plugin gives to cells of a row (kept, not drawn). */
package kd.bos.entity;

public class RowCellStyle {
}
