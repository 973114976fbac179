/* Stand-in for the platform: number formats of an export page (none here). */
package kd.bos.entity;

public class NumberFormatProvider {
}
