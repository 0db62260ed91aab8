// Stand-in for the host platform API: an in-memory, read-once set of rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDException;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int position;

    public DataSet(String[] names, List<Object[]> rows) {
        this.meta = new RowMeta(names);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new KDException("No more rows in the data set.");
        }
        return new Row(meta, rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    /** The rows still to read that satisfy "a op b", where each side adds and subtracts columns and numbers. */
    public DataSet filter(String expr) {
        Matcher m = Pattern.compile("<=|>=|<>|!=|==|=|<|>").matcher(expr);
        if (!m.find()) {
            throw new KDException("Unsupported filter: " + expr);
        }
        String op = m.group();
        List<Object[]> kept = new ArrayList<>();
        while (hasNext()) {
            Row row = next();
            int cmp = value(row, expr.substring(0, m.start())).compareTo(value(row, expr.substring(m.end())));
            boolean keep = "<".equals(op) ? cmp < 0 : ">".equals(op) ? cmp > 0 : "<=".equals(op) ? cmp <= 0
                : ">=".equals(op) ? cmp >= 0 : "<>".equals(op) || "!=".equals(op) ? cmp != 0 : cmp == 0;
            if (keep) {
                kept.add(rows.get(position - 1));
            }
        }
        return new DataSet(meta.getFieldNames(), kept);
    }

    private static BigDecimal value(Row row, String sum) {
        BigDecimal total = BigDecimal.ZERO;
        for (String term : sum.replace("-", "+-").split("\\+")) {
            String t = term.trim();
            if (t.isEmpty()) {
                continue;
            }
            boolean negative = t.startsWith("-");
            t = negative ? t.substring(1).trim() : t;
            BigDecimal v = Character.isDigit(t.charAt(0)) ? new BigDecimal(t) : row.getBigDecimal(t);
            v = v == null ? BigDecimal.ZERO : v;
            total = negative ? total.subtract(v) : total.add(v);
        }
        return total;
    }

    public DataSet top(int n) {
        List<Object[]> kept = new ArrayList<>();
        while (hasNext() && kept.size() < n) {
            kept.add(rows.get(position++));
        }
        return new DataSet(meta.getFieldNames(), kept);
    }

    /** An independent copy of the rows still to read; this set is left as it is. */
    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), new ArrayList<>(rows.subList(position, rows.size())));
    }

    /**
     * Does nothing in this stub, unlike the platform's data set, which releases its underlying
     * resources when closed.
     */
    @Override
    public void close() {
    }
}
