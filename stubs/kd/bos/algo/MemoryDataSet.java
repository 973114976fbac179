/* Stand-in for the platform: an in-memory DataSet that the host side's query plugins return. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoryDataSet implements DataSet {

    private final Iterator<Map<String, Object>> rows;

    private boolean closed;

    public MemoryDataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return !closed && rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next()::get;
    }

    @Override
    public void close() {
        closed = true;
    }
}
