/* Stand-in for the platform: one row of a DataSet, read by field name. */
package kd.bos.algo;

public interface Row {

    Object get(String field);
}
