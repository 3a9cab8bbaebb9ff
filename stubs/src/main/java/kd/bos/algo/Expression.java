/*
 * 平台替身：表达式求值。DataSet 的 filter/select 字符串与 QFilter 的条件共用这一个小的递归下降解析器，
 * 只支持代码里出现的写法：+ - * /、= == != <> < > <= >=、and/or/not、is [not] null、[not] in (…)、
 * [not] like、括号、case when … then … else … end、数字与单引号字符串、? 参数、字段名（可带点路径）。
 * 空值按 SQL 的三值逻辑处理：比较中有 null 得 null（过滤时视为不满足）。
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class Expression {

    private interface Node {
        Object eval(Function<String, Object> r);
    }

    private final Node root;
    private final List<String> names;

    private Expression(Node root, List<String> names) {
        this.root = root;
        this.names = names;
    }

    /** 解析表达式；? 依次绑定 params。 */
    public static Expression parse(String text, Object... params) {
        Parser p = new Parser(text, params);
        Node n = p.expr();
        p.expectEnd();
        return new Expression(n, p.names);
    }

    /** 求值；resolver 按书写的名字给出字段值。 */
    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    /** 条件成立（结果为 TRUE）；null 与 FALSE 都算不成立。 */
    public boolean test(Function<String, Object> resolver) {
        return Boolean.TRUE.equals(toBool(eval(resolver)));
    }

    /** 表达式用到的字段名（按书写，去重）。 */
    public List<String> fieldNames() {
        return names;
    }

    // ---------------------------------------------------------------- 比较

    /** 数字按数值比较（Long/Integer/BigDecimal 及数字字符串），其余按字符串、日期、布尔；null 最小。 */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean && !(b instanceof Boolean)) {
            a = ((Boolean) a) ? 1 : 0;
        }
        if (b instanceof Boolean && !(a instanceof Boolean)) {
            b = ((Boolean) b) ? 1 : 0;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** 相等；same(null,null)=true。 */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        }
        if (a instanceof Boolean && b instanceof String || a instanceof String && b instanceof Boolean) {
            String s = (a instanceof String ? (String) a : (String) b).trim();
            boolean v = a instanceof Boolean ? (Boolean) a : (Boolean) b;
            return v ? ("1".equals(s) || "true".equalsIgnoreCase(s)) : ("0".equals(s) || "false".equalsIgnoreCase(s));
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean && !(b instanceof Boolean)
                || b instanceof Boolean && !(a instanceof Boolean) || a instanceof Date && b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.equals(b);
    }

    /** 分组、连接、去重用的键：数值按值归一（0 与 0.00 相同），日期按时间。 */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = num(v);
            return d == null ? v : (d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    /** 数值化：数字，或可解析为数字的字符串；否则 null。 */
    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** 集合、数组（可嵌套）展开成各元素；其他值是只有它的列表。 */
    public static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object e : (Collection<?>) v) {
                out.addAll(flatten(e));
            }
        } else if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.addAll(flatten(java.lang.reflect.Array.get(v, i)));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String && num(a) == null || b instanceof String && num(b) == null)) {
            return a.toString() + b.toString();
        }
        if (op != '/' && integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x == null || y == null) {
            throw new IllegalArgumentException("表达式运算的值不是数字：" + a + " " + op + " " + b);
        }
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
        }
    }

    // ---------------------------------------------------------------- 列表与别名

    /** 按顶层逗号切分（括号、引号内的逗号不切），去掉空项。 */
    public static List<String> splitList(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                addItem(out, cur);
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        addItem(out, cur);
        return out;
    }

    private static void addItem(List<String> out, StringBuilder cur) {
        String s = cur.toString().trim();
        if (!s.isEmpty()) {
            out.add(s);
        }
    }

    /**
     * 拆出选择项的别名：“expr as alias”或“expr alias”。返回 {表达式文本, 别名或 null}。
     */
    public static String[] splitAlias(String item) {
        String s = item.trim();
        List<Token> ts = tokenize(s);
        int n = ts.size() - 1; // 去掉 EOF
        if (n >= 2) {
            Token last = ts.get(n - 1);
            Token prev = ts.get(n - 2);
            if (last.kind == Kind.ID && !isKeyword(last) && last.text.indexOf('.') < 0) {
                if (n >= 3 && prev.kind == Kind.ID && prev.text.equalsIgnoreCase("as")) {
                    return new String[] {s.substring(0, prev.pos).trim(), last.text};
                }
                boolean endsOperand = prev.kind == Kind.NUM || prev.kind == Kind.STR
                        || prev.kind == Kind.ID && (!isKeyword(prev) || prev.text.equalsIgnoreCase("end"));
                if (endsOperand) {
                    return new String[] {s.substring(0, last.pos).trim(), last.text};
                }
            }
        }
        return new String[] {s, null};
    }

    // ---------------------------------------------------------------- 词法

    private enum Kind { NUM, STR, ID, OP, PARAM, EOF }

    private static final class Token {
        final Kind kind;
        final String text;
        final Object value;
        final int pos;

        Token(Kind kind, String text, Object value, int pos) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }
    }

    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "is", "null", "in", "like",
            "case", "when", "then", "else", "end", "as");

    private static boolean isKeyword(Token t) {
        return t.kind == Kind.ID && KEYWORDS.contains(t.text.toLowerCase());
    }

    private static List<Token> tokenize(String s) {
        List<Token> ts = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                int st = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String t = s.substring(st, i);
                Object v;
                if (t.indexOf('.') >= 0) {
                    v = new BigDecimal(t);
                } else {
                    long l = Long.parseLong(t);
                    v = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                }
                ts.add(new Token(Kind.NUM, t, v, st));
            } else if (c == '\'') {
                int st = i++;
                StringBuilder b = new StringBuilder();
                while (true) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("字符串没有结束：" + s);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < s.length() && s.charAt(i) == '\'') {
                            b.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        b.append(d);
                    }
                }
                ts.add(new Token(Kind.STR, s.substring(st, i), b.toString(), st));
            } else if (Character.isLetter(c) || c == '_') {
                int st = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                ts.add(new Token(Kind.ID, s.substring(st, i), null, st));
            } else if (c == '?') {
                ts.add(new Token(Kind.PARAM, "?", null, i++));
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                    ts.add(new Token(Kind.OP, two, null, i));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    ts.add(new Token(Kind.OP, String.valueOf(c), null, i++));
                } else {
                    throw new IllegalArgumentException("表达式中不认识的字符 '" + c + "'：" + s);
                }
            }
        }
        ts.add(new Token(Kind.EOF, "", null, s.length()));
        return ts;
    }

    // ---------------------------------------------------------------- 语法

    private static final class Parser {
        final String src;
        final List<Token> tokens;
        final Object[] params;
        final List<String> names = new ArrayList<>();
        int p;
        int nextParam;

        Parser(String src, Object[] params) {
            this.src = src;
            this.tokens = tokenize(src);
            this.params = params;
        }

        Token peek() {
            return tokens.get(p);
        }

        boolean kw(String k) {
            Token t = peek();
            return t.kind == Kind.ID && t.text.equalsIgnoreCase(k);
        }

        boolean kwAt(int off, String k) {
            Token t = tokens.get(Math.min(p + off, tokens.size() - 1));
            return t.kind == Kind.ID && t.text.equalsIgnoreCase(k);
        }

        boolean op(String o) {
            Token t = peek();
            return t.kind == Kind.OP && t.text.equals(o);
        }

        void expectKw(String k) {
            if (!kw(k)) {
                throw error("缺少 " + k);
            }
            p++;
        }

        void expectOp(String o) {
            if (!op(o)) {
                throw error("缺少 " + o);
            }
            p++;
        }

        void expectEnd() {
            if (peek().kind != Kind.EOF) {
                throw error("多余的内容");
            }
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("表达式错误（" + msg + "，位置 " + peek().pos + "）：" + src);
        }

        Node expr() {
            Node l = and();
            while (kw("or")) {
                p++;
                Node a = l;
                Node b = and();
                l = r -> {
                    Boolean x = toBool(a.eval(r));
                    if (Boolean.TRUE.equals(x)) {
                        return Boolean.TRUE;
                    }
                    Boolean y = toBool(b.eval(r));
                    if (Boolean.TRUE.equals(y)) {
                        return Boolean.TRUE;
                    }
                    return x == null || y == null ? null : Boolean.FALSE;
                };
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (kw("and")) {
                p++;
                Node a = l;
                Node b = not();
                l = r -> {
                    Boolean x = toBool(a.eval(r));
                    if (Boolean.FALSE.equals(x)) {
                        return Boolean.FALSE;
                    }
                    Boolean y = toBool(b.eval(r));
                    if (Boolean.FALSE.equals(y)) {
                        return Boolean.FALSE;
                    }
                    return x == null || y == null ? null : Boolean.TRUE;
                };
            }
            return l;
        }

        Node not() {
            if (kw("not")) {
                p++;
                Node a = not();
                return r -> {
                    Boolean x = toBool(a.eval(r));
                    return x == null ? null : !x;
                };
            }
            return cmp();
        }

        Node cmp() {
            Node a = add();
            Token t = peek();
            if (t.kind == Kind.OP && Arrays.asList("=", "==", "!=", "<>", "<", ">", "<=", ">=").contains(t.text)) {
                p++;
                Node b = add();
                String o = t.text;
                return r -> {
                    Object x = a.eval(r);
                    Object y = b.eval(r);
                    if (x == null || y == null) {
                        return null;
                    }
                    switch (o) {
                        case "=":
                        case "==":
                            return same(x, y);
                        case "!=":
                        case "<>":
                            return !same(x, y);
                        case "<":
                            return compare(x, y) < 0;
                        case ">":
                            return compare(x, y) > 0;
                        case "<=":
                            return compare(x, y) <= 0;
                        default:
                            return compare(x, y) >= 0;
                    }
                };
            }
            if (kw("is")) {
                p++;
                boolean neg = false;
                if (kw("not")) {
                    p++;
                    neg = true;
                }
                expectKw("null");
                boolean n = neg;
                return r -> (a.eval(r) == null) != n;
            }
            boolean neg = false;
            if (kw("not") && (kwAt(1, "in") || kwAt(1, "like"))) {
                p++;
                neg = true;
            }
            boolean n = neg;
            if (kw("in")) {
                p++;
                List<Node> items = new ArrayList<>();
                if (op("(")) {
                    p++;
                    if (!op(")")) {
                        items.add(add());
                        while (op(",")) {
                            p++;
                            items.add(add());
                        }
                    }
                    expectOp(")");
                } else {
                    items.add(primary());
                }
                return r -> {
                    Object x = a.eval(r);
                    if (x == null) {
                        return null;
                    }
                    for (Node i : items) {
                        for (Object v : flatten(i.eval(r))) {
                            if (v != null && same(x, v)) {
                                return !n;
                            }
                        }
                    }
                    return n;
                };
            }
            if (kw("like")) {
                p++;
                Node b = add();
                return r -> {
                    Object x = a.eval(r);
                    Object y = b.eval(r);
                    if (x == null || y == null) {
                        return null;
                    }
                    return like(x, y) != n;
                };
            }
            return a;
        }

        Node add() {
            Node l = mul();
            while (op("+") || op("-")) {
                char o = peek().text.charAt(0);
                p++;
                Node a = l;
                Node b = mul();
                l = r -> arith(o, a.eval(r), b.eval(r));
            }
            return l;
        }

        Node mul() {
            Node l = unary();
            while (op("*") || op("/")) {
                char o = peek().text.charAt(0);
                p++;
                Node a = l;
                Node b = unary();
                l = r -> arith(o, a.eval(r), b.eval(r));
            }
            return l;
        }

        Node unary() {
            if (op("-")) {
                p++;
                Node a = unary();
                return r -> arith('-', 0, a.eval(r));
            }
            return primary();
        }

        Node primary() {
            Token t = peek();
            switch (t.kind) {
                case NUM:
                case STR: {
                    p++;
                    Object v = t.value;
                    return r -> v;
                }
                case PARAM: {
                    p++;
                    if (nextParam >= params.length) {
                        throw error("? 参数不够");
                    }
                    Object v = params[nextParam++];
                    return r -> v;
                }
                case OP:
                    if (t.text.equals("(")) {
                        p++;
                        Node e = expr();
                        expectOp(")");
                        return e;
                    }
                    throw error("意外的 " + t.text);
                case ID:
                    if (kw("null")) {
                        p++;
                        return r -> null;
                    }
                    if (kw("case")) {
                        return caseWhen();
                    }
                    if (isKeyword(t)) {
                        throw error("意外的 " + t.text);
                    }
                    p++;
                    String name = t.text;
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                    return r -> r.apply(name);
                default:
                    throw error("表达式不完整");
            }
        }

        Node caseWhen() {
            expectKw("case");
            List<Node[]> whens = new ArrayList<>();
            while (kw("when")) {
                p++;
                Node c = expr();
                expectKw("then");
                whens.add(new Node[] {c, expr()});
            }
            if (whens.isEmpty()) {
                throw error("case 后缺少 when");
            }
            Node other = null;
            if (kw("else")) {
                p++;
                other = expr();
            }
            expectKw("end");
            Node e = other;
            return r -> {
                for (Node[] w : whens) {
                    if (Boolean.TRUE.equals(toBool(w[0].eval(r)))) {
                        return w[1].eval(r);
                    }
                }
                return e == null ? null : e.eval(r);
            };
        }
    }

    /** SQL 的 like：% 任意串，_ 任一字符。 */
    public static boolean like(Object value, Object pattern) {
        StringBuilder b = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                b.append(".*");
            } else if (c == '_') {
                b.append('.');
            } else {
                b.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(b.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
    }
}
