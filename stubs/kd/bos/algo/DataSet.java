/* Stand-in for the platform: a data set read forward, row by row. */
package kd.bos.algo;

public interface DataSet {

    boolean hasNext();

    Row next();

    void close();
}
