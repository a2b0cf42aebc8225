/*
 * Reads variable values back out of a URI by turning a template into one regular expression. map
 * quotes each literal stretch and replaces each expression with the pattern from toRegex. Every
 * such pattern holds exactly one capturing group, so group i + 1 belongs to the i-th expression,
 * and the URI must match as a whole. read then splits each non-empty group into names and values,
 * and decode unescapes them. safeMap reports a malformed template, a bad escape and a non-matching
 * URI all as null.
 */
package org.jalvavo.hal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The inverse of {@link Hal}: matches a URI against a template and reads the variables back.
 * <p>
 * <code>{name}</code> takes one non-empty path segment or query value, <code>{*name}</code> and
 * <code>{+name}</code> take the rest (slashes included), <code>{@name}</code> an optional segment
 * (with the slash before it), <code>{?a,b}</code> and <code>{&amp;a,b}</code> an optional query part.
 * Variables that match nothing are left out of the result.
 */
public final class HalMatcher {
    private HalMatcher () {}

    /**
     * The variables of the template read from the URI, or null when the URI does not match (or
     * either is null, or the template cannot be read).
     */
    public static Map<String, String> safeMap (final String template, final String uri) {
        if (template == null || uri == null) {
            return null;
        }
        try {
            return map(template, uri);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, String> map (final String template, final String uri) {
        StringBuilder regex = new StringBuilder();
        List<String> expressions = new ArrayList<>();
        int index = 0;
        while (index < template.length()) {
            int open = template.indexOf('{', index);
            if (open < 0) {
                regex.append(Pattern.quote(template.substring(index)));
                break;
            }
            int close = template.indexOf('}', open);
            if (close < 0) {
                throw new IllegalArgumentException("Unclosed expression in " + template);
            }
            String literal = template.substring(index, open);
            String expression = template.substring(open + 1, close);
            // For {@name} after a slash, the slash moves into the optional group. "/users/{@id}"
            // then matches both "/users" and "/users/7", the latter giving id = 7.
            boolean optionalSegment = expression.startsWith("@") && literal.endsWith("/");
            if (optionalSegment) {
                literal = literal.substring(0, literal.length() - 1);
            }
            if (!literal.isEmpty()) {
                regex.append(Pattern.quote(literal));
            }
            regex.append(toRegex(expression, optionalSegment));
            expressions.add(expression);
            index = close + 1;
        }

        Matcher matcher = Pattern.compile(regex.toString()).matcher(uri);
        // A URI with extra or missing text fails here, because matches() needs the whole string.
        if (!matcher.matches()) {
            return null;
        }

        // A matching template without variables gives an empty map, not null.
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < expressions.size(); i++) {
            String value = matcher.group(i + 1);
            // A group that did not take part, or that matched nothing, leaves its variables out of
            // the result.
            if (value != null && !value.isEmpty()) {
                read(expressions.get(i), value, result);
            }
        }
        return result;
    }

    private static String toRegex (final String expression, final boolean optionalSegment) {
        // The operator forms are optional groups, so a URI without that part still matches. A
        // plain {name} needs at least one character and stops at / ? # or &.
        switch (expression.isEmpty() ? 0 : expression.charAt(0)) {
            case '+': case '*': return "(.*)";
            case '@': return optionalSegment ? "(?:/([^/?#&]*))?" : "([^/?#&]*)";
            case '#': return "(?:#(.*))?";
            case '.': return "(?:\\.([^/?#]*))?";
            case '/': return "((?:/[^/?#]*)*)";
            case ';': return "(?:;([^/?#]*))?";
            case '?': return "(?:\\?([^#]*))?";
            case '&': return "(?:&([^#]*))?";
            default: return "([^/?#&]+)";
        }
    }

    private static void read (final String expression, final String value, final Map<String, String> result) {
        char operator = expression.charAt(0);
        boolean hasOperator = "+*@#./;?&".indexOf(operator) >= 0;
        List<String> names = new ArrayList<>();
        for (String name : (hasOperator ? expression.substring(1) : expression).split(",")) {
            // Modifiers are dropped, so "b*" and "x:3" are stored as b and x.
            names.add(name.replaceAll("[*]$|:\\d+$", ""));
        }

        // Named forms are read as name=value pairs: {?a,b} on "?a=1&c=3" gives only a = 1. A bare
        // name gives "".
        if (operator == '?' || operator == '&' || operator == ';') {
            for (String pair : value.split(operator == ';' ? ";" : "&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                if (names.contains(name)) {
                    result.put(name, equals < 0 ? "" : decode(pair.substring(equals + 1), true));
                }
            }
            return;
        }

        String separator = operator == '/' ? "/" : operator == '.' ? "\\." : ",";
        List<String> parts = new ArrayList<>(Arrays.asList(
                (operator == '/' ? value.substring(1) : value).split(separator, names.size())));
        // If there are fewer parts than names, the remaining names are left out.
        for (int i = 0; i < names.size() && i < parts.size(); i++) {
            result.put(names.get(i), decode(parts.get(i), false));
        }
    }

    private static String decode (final String value, final boolean query) {
        try {
            // URLDecoder turns '+' into a space, so outside the query '+' is escaped first to stay
            // a plus: "a+b" gives "a+b" in a path and "a b" in a query. A malformed escape such as
            // "%G1" throws IllegalArgumentException, which safeMap turns into null.
            return URLDecoder.decode(query ? value : value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
