import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers for the script and data loaders: scene table lookups, string splitting, number
 * parsing, the script flags and the script variable store.
 */
public final class StringUtil {
    /** Per-script "fired" flags; saved by Storage, so the length is fixed. */
    static byte[] flags = new byte[256];
    /**
     * Values are kept as strings; a name that is not set reads as "0" in operand.
     */
    private static Hashtable vars = new Hashtable();
    /**
     * Order matters. Each two-character operator is tried before its one-character prefix, so ">="
     * is not read as ">" and "==" is not read as "=". compare relies on these indices.
     */
    private static final String[] OPERATORS = {"==", "!=", ">=", "<=", ">", "<", "="};

    /** An int operand is the literal reference itself; the tables are not consulted. */
    static int intValue(int ref, String[] strs, int[] ints) {
        return ref;
    }

    /** Returns strs[ref] as stored, or null when the table is missing or ref is out of range. */
    static String getText(int ref, String[] strs) {
        if (strs == null || ref < 0 || ref >= strs.length) {
            return null;
        }
        return strs[ref];
    }

    /** Returns arrays[ref] itself (no copy), or null when missing or out of range. */
    static short[] getArray(int ref, short[][] arrays) {
        if (arrays == null || ref < 0 || ref >= arrays.length) {
            return null;
        }
        return arrays[ref];
    }

    static boolean hasValue(int ref, String[] strs) {
        return isTrue(getText(ref, strs));
    }

    /** Stores a script variable; a null value removes it. */
    static void setVar(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            vars.remove(name);
        } else {
            vars.put(name, value);
        }
    }

    /**
     * Evaluates a condition: ||, &&, prefix !, comparisons of integer literals or variables, or a
     * bare operand. Any error gives false.
     */
    static boolean isTrue(String expr) {
        try {
            return evaluate(expr);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean evaluate(String expr) {
        if (expr == null || (expr = expr.trim()).length() == 0) {
            return false;
        }
        // || is split first, so it binds loosest and && next. There are no parentheses.
        int pos = expr.indexOf("||");
        if (pos >= 0) {
            return evaluate(expr.substring(0, pos)) || evaluate(expr.substring(pos + 2));
        }
        pos = expr.indexOf("&&");
        if (pos >= 0) {
            return evaluate(expr.substring(0, pos)) && evaluate(expr.substring(pos + 2));
        }
        // A leading "!=" is a comparison with an empty left side, not a negation.
        if (expr.startsWith("!") && !expr.startsWith("!=")) {
            return !evaluate(expr.substring(1));
        }
        for (int i = 0; i < OPERATORS.length; ++i) {
            // The first operator in table order that occurs anywhere wins, not the leftmost one in
            // the text.
            pos = expr.indexOf(OPERATORS[i]);
            if (pos >= 0) {
                String left = operand(expr.substring(0, pos));
                String right = operand(expr.substring(pos + OPERATORS[i].length()));
                return compare(left, i, right);
            }
        }
        String value = operand(expr);
        // A bare operand is true unless it is empty, "0" or "false", so an unset variable is
        // false.
        return value.length() > 0 && !value.equals("0") && !value.equals("false");
    }

    private static String operand(String token) {
        token = token.trim();
        // true and false are kept as literals rather than looked up as variable names.
        if (token.length() == 0 || token.equals("true") || token.equals("false")) {
            return token;
        }
        try {
            Integer.parseInt(token);
            return token;
        } catch (NumberFormatException e) {
            Object value = vars.get(token);
            return value == null ? "0" : (String) value;
        }
    }

    /** op is the index into OPERATORS. */
    private static boolean compare(String left, int op, String right) {
        int x;
        int y;
        try {
            x = Integer.parseInt(left);
            y = Integer.parseInt(right);
        } catch (NumberFormatException e) {
            // Non-numeric sides compare as strings. Only ==, = and != can be true for them;
            // ordering operators give false.
            if (op == 1) {
                return !left.equals(right);
            }
            return (op == 0 || op == 6) && left.equals(right);
        }
        switch (op) {
            case 1:
                return x != y;
            case 2:
                return x >= y;
            case 3:
                return x <= y;
            case 4:
                return x > y;
            case 5:
                return x < y;
            default:
                return x == y;
        }
    }

    /**
     * Splits on each literal occurrence of sep, keeping interior empty tokens and dropping
     * trailing ones. Never returns null or an empty array.
     */
    static String[] split(String text, String sep) {
        if (text == null) {
            text = "";
        }
        if (sep == null || sep.length() == 0) {
            return new String[] {text};
        }
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = text.indexOf(sep, start)) >= 0) {
            parts.addElement(text.substring(start, pos));
            start = pos + sep.length();
        }
        parts.addElement(text.substring(start));
        int count = parts.size();
        // Trailing empty tokens are dropped but one token is always kept. "a,,b,," gives {"a", "",
        // "b"} and "" gives {""}.
        while (count > 1 && ((String) parts.elementAt(count - 1)).length() == 0) {
            --count;
        }
        String[] result = new String[count];
        for (int i = 0; i < count; ++i) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /** Parses a trimmed decimal token; an empty or invalid token gives 0. */
    static int toInt(String token) {
        try {
            // A null token throws inside the try and also gives 0.
            return Integer.parseInt(token.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static int parseCode(String token) {
        // Unlike toInt, an empty or invalid token throws NumberFormatException.
        return Integer.parseInt(token.trim());
    }
}
