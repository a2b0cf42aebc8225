/*
 * Turns URI templates into URIs, the reverse of what HalMatcher reads back. The public safe
 * methods wrap expand, which copies literal text and hands each brace body to expandExpression.
 * That method takes its prefix, separator and naming from the operator character, turns each
 * variable into a list of strings through toValues, and percent-encodes each item through encode.
 * No state is kept between calls. A malformed template, such as an unclosed brace or a non-numeric
 * prefix, raises a RuntimeException, and safe then returns the template unchanged.
 */
package org.jalvavo.hal;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Expands URI templates of HAL links (RFC 6570 style).
 * <p>
 * Expressions: <code>{name}</code>, <code>{+name}</code>, <code>{#name}</code>, <code>{.name}</code>,
 * <code>{/name}</code>, <code>{;name}</code>, <code>{?a,b}</code>, <code>{&amp;a,b}</code>, plus
 * <code>{@name}</code> (an optional path segment) and <code>{*name}</code> (the rest of a path,
 * slashes kept). A variable may end with <code>*</code> (explode) or <code>:n</code> (prefix).
 * Undefined variables expand to nothing. Values are strings, numbers, collections or arrays.
 */
public final class Hal {
    /**
     * Besides ASCII letters and digits, these are the only characters that encode always leaves as
     * they are.
     */
    private static final String UNRESERVED = "-._~";
    /**
     * These are left alone only in reserved mode, for the + * and # operators; elsewhere they are
     * percent-encoded.
     */
    private static final String RESERVED = ":/?#[]@!$&'()*+,;=";

    private Hal () {}

    /**
     * The template with all its expressions removed (nothing defined); null stays null.
     */
    public static String safe (final String template) {
        // With an empty map every expression is undefined, so "/users{/id}{?page}" becomes
        // "/users".
        return safe(template, Collections.<String, Object>emptyMap());
    }

    /**
     * The template expanded with the variables; null stays null. It never throws: a template that
     * cannot be read is returned as it is.
     */
    public static String safe (final String template, final Map<String, ?> variables) {
        if (template == null) {
            return null;
        }
        // An IllegalArgumentException from an unclosed brace and a NumberFormatException from a
        // prefix such as {x:ab} both end up here.
        try {
            return expand(template, variables == null ? Collections.<String, Object>emptyMap() : variables);
        } catch (RuntimeException e) {
            return template;
        }
    }

    /**
     * Text between expressions is copied unchanged, including a lone '}'. An expression body runs
     * from a '{' to the first '}' after it.
     */
    static String expand (final String template, final Map<String, ?> variables) {
        StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < template.length()) {
            int open = template.indexOf('{', index);
            if (open < 0) {
                result.append(template, index, template.length());
                break;
            }
            int close = template.indexOf('}', open);
            if (close < 0) {
                throw new IllegalArgumentException("Unclosed expression in " + template);
            }
            result.append(template, index, open);
            result.append(expandExpression(template.substring(open + 1, close), variables));
            index = close + 1;
        }
        return result.toString();
    }

    private static String expandExpression (final String expression, final Map<String, ?> variables) {
        char operator = expression.isEmpty() ? 0 : expression.charAt(0);
        String first = "", separator = ",";
        boolean named = false, emptyNamed = false, reserved = false;
        switch (operator) {
            // '+' and '*' differ from a plain expression only in leaving reserved characters and
            // %XX triplets unencoded.
            case '+': case '*': reserved = true; break;
            case '#': first = "#"; reserved = true; break;
            case '.': first = "."; separator = "."; break;
            case '/': first = "/"; separator = "/"; break;
            case ';': first = ";"; separator = ";"; named = true; break;
            case '?': first = "?"; separator = "&"; named = true; emptyNamed = true; break;
            case '&': first = "&"; separator = "&"; named = true; emptyNamed = true; break;
            // '@' keeps the defaults, so it expands like a plain {name}.
            case '@': break;
            // Any other first character belongs to the first variable name, so the whole body is
            // read as the variable list.
            default: operator = 0;
        }

        StringBuilder result = new StringBuilder();
        // Each spec is "name", "name*" (explode) or "name:n" (prefix).
        for (String spec : expression.substring(operator == 0 ? 0 : 1).split(",")) {
            boolean explode = spec.endsWith("*");
            String name = explode ? spec.substring(0, spec.length() - 1) : spec;
            int prefix = -1;
            int colon = name.indexOf(':');
            if (colon >= 0) {
                // The prefix counts UTF-16 chars before encoding: {x:3} with x = "abcdef" gives
                // "abc".
                prefix = Integer.parseInt(name.substring(colon + 1));
                name = name.substring(0, colon);
            }

            List<String> values = toValues(variables.get(name));
            // Undefined variables add neither a value nor a separator: {?a,b} with only b = 2
            // defined gives "?b=2".
            if (values == null) {
                continue;
            }

            // The operator's prefix goes before the first expanded variable, and the separator
            // goes before every later one.
            result.append(result.length() == 0 ? first : separator);
            // An exploded named list repeats the name: {?b*} with b = [x, y] gives "?b=x&b=y".
            if (explode && named) {
                for (int i = 0; i < values.size(); i++) {
                    if (i > 0) {
                        result.append(separator);
                    }
                    appendNamed(result, name, encode(values.get(i), reserved), emptyNamed);
                }
            } else {
                // Otherwise items are joined with commas, or with the operator's separator when
                // exploded: {/p*} with p = [a, b] gives "/a/b", while {?b} with b = [x, y] gives
                // "?b=x,y".
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < values.size(); i++) {
                    if (i > 0) {
                        value.append(explode ? separator : ",");
                    }
                    String item = values.get(i);
                    if (prefix >= 0 && item.length() > prefix) {
                        item = item.substring(0, prefix);
                    }
                    value.append(encode(item, reserved));
                }
                if (named) {
                    appendNamed(result, name, value.toString(), emptyNamed);
                } else {
                    result.append(value);
                }
            }
        }
        return result.toString();
    }

    private static void appendNamed (final StringBuilder result, final String name, final String value, final boolean emptyNamed) {
        result.append(name);
        // An empty value still gets "=" for ? and & ("?x="), but not for ; (";x").
        if (!value.isEmpty() || emptyNamed) {
            result.append('=').append(value);
        }
    }

    /**
     * Collections and arrays, primitive arrays included through reflection, become one string per
     * item, with null items as "null". Any other value becomes a one-item list.
     */
    private static List<String> toValues (final Object value) {
        if (value == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                values.add(String.valueOf(item));
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(String.valueOf(Array.get(value, i)));
            }
        } else {
            values.add(String.valueOf(value));
        }
        // An empty collection or array counts as undefined, just like null.
        return values.isEmpty() ? null : values;
    }

    /**
     * Percent-encodes every byte but the unreserved characters (and, when reserved is set, the
     * reserved characters and existing %XX triplets).
     */
    static String encode (final String value, final boolean reserved) {
        StringBuilder result = new StringBuilder();
        // Each UTF-8 byte is widened to a char from 0 to 255. The bytes of a non-ASCII character
        // therefore never match the plain sets and are always encoded: "é" gives "%C3%A9".
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) (bytes[i] & 0xff);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                    UNRESERVED.indexOf(c) >= 0 ||
                    (reserved && (RESERVED.indexOf(c) >= 0 || (c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]))));
            if (plain) {
                result.append(c);
            } else {
                // A space becomes "%20", never '+'.
                result.append('%').append(String.format("%02X", bytes[i] & 0xff));
            }
        }
        return result.toString();
    }

    private static boolean isHex (final byte b) {
        // For the ASCII bytes of a triplet, this is true for 0-9, a-f and A-F.
        return Character.digit((char) b, 16) >= 0;
    }
}
