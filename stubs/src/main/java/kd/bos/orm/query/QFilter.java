// Stand-in for the host platform API: a filter condition over entity fields, chained with and/or.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private static final Pattern FIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property.trim(), cp.trim(), value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    /** A condition written over field names, such as "baseqty < lockbaseqty". */
    public static QFilter of(String expression) {
        return new QFilter(null, null, null, expression);
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Stand-in plumbing: this filter and its chain as SQL, left to right; column gives the SQL column of a field
     * and the values are added to params.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = "(" + ownSql(column, params) + ")";
        for (Object[] link : chain) {
            sql = "(" + sql + " " + link[0] + " " + ((QFilter) link[1]).toSql(column, params) + ")";
        }
        return sql;
    }

    private String ownSql(Function<String, String> column, List<Object> params) {
        if (expression != null) {
            StringBuffer sb = new StringBuffer();
            Matcher m = FIELD.matcher(expression);
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(column.apply(m.group())));
            }
            return m.appendTail(sb).toString();
        }
        String col = column.apply(property);
        String op = "!=".equals(cp) ? "<>" : cp;
        if ("in".equalsIgnoreCase(op)) {
            List<Object> values = toList(value);
            if (values.isEmpty()) {
                return "1=0";
            }
            StringBuilder sb = new StringBuilder(col).append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i > 0 ? ",?" : "?");
                params.add(toSqlValue(values.get(i)));
            }
            return sb.append(')').toString();
        }
        if (value == null) {
            return col + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        }
        params.add(toSqlValue(value));
        return col + " " + op + " ?";
    }

    private static List<Object> toList(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    /** Booleans are stored as '1'/'0', dates as timestamps, referenced objects as their pk. */
    private static Object toSqlValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
