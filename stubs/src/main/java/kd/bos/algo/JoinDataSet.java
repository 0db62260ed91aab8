// Stand-in for the host platform API: a join of two data sets on equal columns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private final List<int[]> select = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String field : leftFields) {
            addColumn(0, left.getRowMeta(), field);
        }
        for (String field : rightFields) {
            addColumn(1, right.getRowMeta(), field);
        }
        return this;
    }

    /** Each name is taken from the left side when it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        for (String field : fields) {
            if (left.getRowMeta().getFieldIndex(field) >= 0) {
                addColumn(0, left.getRowMeta(), field);
            } else {
                addColumn(1, right.getRowMeta(), field);
            }
        }
        return this;
    }

    private void addColumn(int side, RowMeta meta, String field) {
        int index = meta.getFieldIndex(field);
        if (index < 0) {
            throw new kd.bos.exception.KDException("Field " + field + " is not in the data set.");
        }
        select.add(new int[] {side, index});
        names.add(field);
    }

    public DataSet finish() {
        List<Row> rightRows = new ArrayList<>();
        right.forEach(rightRows::add);
        List<Object[]> rows = new ArrayList<>();
        while (left.hasNext()) {
            Row l = left.next();
            boolean matched = false;
            for (Row r : rightRows) {
                if (matches(l, r)) {
                    matched = true;
                    rows.add(project(l, r));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(project(l, null));
            }
        }
        return new DataSet(names.toArray(new String[0]), rows);
    }

    private boolean matches(Row l, Row r) {
        for (String[] pair : on) {
            if (!same(l.get(pair[0]), r.get(pair[1]))) {
                return false;
            }
        }
        return true;
    }

    private Object[] project(Row l, Row r) {
        Object[] values = new Object[select.size()];
        for (int i = 0; i < values.length; i++) {
            int[] column = select.get(i);
            Row source = column[0] == 0 ? l : r;
            values[i] = source == null ? null : source.get(column[1]);
        }
        return values;
    }

    /** Numbers compare by value (5 equals 5.00), anything else by its text; null matches nothing. */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }
}
