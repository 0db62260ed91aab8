/*
 * Evaluates a saved filter formula against one bill. The whole text is tokenized up front and then
 * parsed by recursive descent, with values computed during parsing instead of building a tree. The
 * instance holds the tokens, the bill and a read position shared by all parse methods. The call
 * chain runs or() to and() to comparison() to primary(), so || binds loosest and a comparison
 * binds tightest.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 过滤条件解析：对单据计算已保存的过滤条件。<br>
 * 条件为 Excel 风格的公式：字段标识（可带点的属性路径，基础资料取主键）、数字、带引号的文本、TRUE/FALSE，
 * 比较符 = == <> != > < >= <=，函数 AND(...)、OR(...)、NOT(...)，以及 && 、|| 和括号。
 * 数字与文本比较时文本按数字比较，空值按空文本（与数字比较时按 0）比较，TRUE/FALSE 与其他值比较时按真假比较。
 */
public class FilterParser {

    /**
     * Group 1 is the token without its surrounding whitespace. A leading minus belongs to the
     * number, so a-1 reads as a field followed by the number -1; there is no subtraction.
     */
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(\"[^\"]*\"|'[^']*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<=|>=|<>|!=|==|&&|\\|\\||[=<>(),])\\s*");

    private final List<String> tokens = new ArrayList<>();

    private final DynamicObject bill;

    private int pos;

    private FilterParser(String filterText, DynamicObject bill) {
        this.bill = bill;
        Matcher matcher = TOKEN.matcher(filterText);
        int start = 0;
        while (start < filterText.length()) {
            // The next match must begin exactly where the previous one ended. Any character that
            // no alternative covers, such as a lone !, makes the whole text fail.
            if (!matcher.find(start) || matcher.start() != start) {
                throw error(filterText);
            }
            tokens.add(matcher.group(1));
            start = matcher.end();
        }
    }

    /**
     * @param filterText 过滤条件（预留方案、释放规则的 _tag 字段），为空时视为满足
     * @param bill 单据
     * @return 单据是否满足过滤条件
     */
    public static boolean execExcelFormula(String filterText, DynamicObject bill) {
        if (filterText == null || filterText.trim().isEmpty()) {
            return true;
        }
        FilterParser parser = new FilterParser(filterText, bill);
        Object value = parser.or();
        // Leftover tokens mean the text is not a single expression. For example, a < b < c stops
        // after a < b and fails here.
        if (parser.pos < parser.tokens.size()) {
            throw error(filterText);
        }
        return truth(value);
    }

    private static KDBizException error(String filterText) {
        return new KDBizException(
            ResManager.loadKDString("过滤条件无法解析：{0}", "FilterParser_0", "mpscmm-mscommon-reserve", filterText));
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error(String.join(" ", tokens));
        }
        return tokens.get(pos++);
    }

    private void expect(String token) {
        if (!token.equals(next())) {
            throw error(String.join(" ", tokens));
        }
    }

    private Object or() {
        Object left = and();
        while ("||".equals(peek())) {
            next();
            // The right side is always parsed and evaluated before the result is combined, so a
            // field on the right is read even when the left side already decides the outcome.
            boolean right = truth(and());
            left = truth(left) || right;
        }
        return left;
    }

    private Object and() {
        Object left = comparison();
        while ("&&".equals(peek())) {
            next();
            boolean right = truth(comparison());
            left = truth(left) && right;
        }
        return left;
    }

    private Object comparison() {
        Object left = primary();
        String op = peek();
        if (!op.matches("=|==|<>|!=|>|<|>=|<=")) {
            return left;
        }
        next();
        int cmp = compare(left, primary());
        switch (op) {
            case ">":
                return cmp > 0;
            case "<":
                return cmp < 0;
            case ">=":
                return cmp >= 0;
            case "<=":
                return cmp <= 0;
            case "<>":
            case "!=":
                return cmp != 0;
            default:
                return cmp == 0;
        }
    }

    private Object primary() {
        String token = next();
        char first = token.charAt(0);
        if ("(".equals(token)) {
            Object value = or();
            expect(")");
            return value;
        }
        if (first == '"' || first == '\'') {
            return token.substring(1, token.length() - 1);
        }
        if (first == '-' || Character.isDigit(first)) {
            return new BigDecimal(token);
        }
        if (!Character.isLetter(first) && first != '_') {
            throw error(String.join(" ", tokens));
        }
        // Upper-casing is used only to recognize function names and TRUE/FALSE. The field lookup
        // below uses the token exactly as written, so field names are case-sensitive.
        String name = token.toUpperCase();
        if ("(".equals(peek())) {
            return function(name);
        }
        if ("TRUE".equals(name) || "FALSE".equals(name)) {
            return "TRUE".equals(name);
        }
        Object value = bill.get(token);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Integral field values such as Long are converted to BigDecimal, so compare and truth
        // treat them as numbers. Base-data references are first reduced to their primary key.
        return value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
    }

    private Object function(String name) {
        expect("(");
        List<Boolean> args = new ArrayList<>();
        if (!")".equals(peek())) {
            args.add(truth(or()));
            while (",".equals(peek())) {
                next();
                args.add(truth(or()));
            }
        }
        expect(")");
        // Each argument is a full expression reduced to a truth value. AND and OR need at least
        // one argument and NOT needs exactly one; anything else, including an unknown name, fails
        // after the arguments are parsed.
        if ("AND".equals(name) && !args.isEmpty()) {
            return !args.contains(false);
        } else if ("OR".equals(name) && !args.isEmpty()) {
            return args.contains(true);
        } else if ("NOT".equals(name) && args.size() == 1) {
            return !args.get(0);
        }
        throw error(String.join(" ", tokens));
    }

    private static int compare(Object left, Object right) {
        // A Boolean on either side turns both sides into truth values, so TRUE = 1 is true and
        // TRUE = "yes" is false.
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(truth(left), truth(right));
        }
        if (left instanceof BigDecimal || right instanceof BigDecimal) {
            // Text compared with a number is parsed as a number. Text that is not numeric makes
            // new BigDecimal throw NumberFormatException.
            return number(left).compareTo(number(right));
        }
        // Two non-numbers compare as text, so "10" < "9" is true, and null counts as empty text.
        return (left == null ? "" : left.toString()).compareTo(right == null ? "" : right.toString());
    }

    private static BigDecimal number(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        return value != null && ("TRUE".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
