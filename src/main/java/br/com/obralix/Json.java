package br.com.obralix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON with plain JDK types: objects as LinkedHashMap, arrays as ArrayList,
 * integers as Long, other numbers as Double. Malformed text throws IllegalArgumentException.
 */
final class Json {
    private final String text;
    private int index;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("JSON ausente");
        Json parser = new Json(text);
        Object value = parser.value();
        parser.skipSpace();
        if (parser.index != text.length()) throw parser.error();
        return value;
    }

    static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            out.append(value);
        } else if (value instanceof Number number) {
            double real = number.doubleValue();
            if (!Double.isFinite(real)) throw new IllegalArgumentException("Número JSON inválido");
            out.append(number);
        } else if (value instanceof String string) {
            quote(out, string);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int item = 0; item < list.size(); item++) {
                if (item > 0) out.append(',');
                write(out, list.get(item));
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("Tipo sem representação JSON: " + value.getClass().getSimpleName());
        }
    }

    private static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int position = 0; position < value.length(); position++) {
            char character = value.charAt(position);
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (character < 0x20) out.append(String.format("\\u%04x", (int) character));
                    else out.append(character);
                }
            }
        }
        out.append('"');
    }

    private Object value() {
        skipSpace();
        if (index >= text.length()) throw error();
        char character = text.charAt(index);
        switch (character) {
            case '{':
                return object();
            case '[':
                return array();
            case '"':
                return string();
            case 't':
                return literal("true", Boolean.TRUE);
            case 'f':
                return literal("false", Boolean.FALSE);
            case 'n':
                return literal("null", null);
            default:
                if (character == '-' || (character >= '0' && character <= '9')) return number();
                throw error();
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> result = new LinkedHashMap<>();
        index++;
        skipSpace();
        if (peek('}')) return result;
        while (true) {
            skipSpace();
            if (index >= text.length() || text.charAt(index) != '"') throw error();
            String key = string();
            skipSpace();
            expect(':');
            result.put(key, value());
            skipSpace();
            if (peek('}')) return result;
            expect(',');
        }
    }

    private List<Object> array() {
        List<Object> result = new ArrayList<>();
        index++;
        skipSpace();
        if (peek(']')) return result;
        while (true) {
            result.add(value());
            skipSpace();
            if (peek(']')) return result;
            expect(',');
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        index++;
        while (index < text.length()) {
            char character = text.charAt(index++);
            if (character == '"') return out.toString();
            if (character < 0x20) throw error();
            if (character != '\\') {
                out.append(character);
                continue;
            }
            if (index >= text.length()) throw error();
            char escape = text.charAt(index++);
            switch (escape) {
                case '"', '\\', '/' -> out.append(escape);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (index + 4 > text.length()) throw error();
                    try {
                        out.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    } catch (NumberFormatException invalid) {
                        throw error();
                    }
                    index += 4;
                }
                default -> throw error();
            }
        }
        throw error();
    }

    private Object number() {
        int start = index;
        if (text.charAt(index) == '-') index++;
        if (index < text.length() && text.charAt(index) == '0') {
            index++;
        } else if (!digits()) {
            throw error();
        }
        boolean integral = true;
        if (index < text.length() && text.charAt(index) == '.') {
            integral = false;
            index++;
            if (!digits()) throw error();
        }
        if (index < text.length() && (text.charAt(index) == 'e' || text.charAt(index) == 'E')) {
            integral = false;
            index++;
            if (index < text.length() && (text.charAt(index) == '+' || text.charAt(index) == '-')) index++;
            if (!digits()) throw error();
        }
        String literal = text.substring(start, index);
        if (integral) {
            try {
                return Long.parseLong(literal);
            } catch (NumberFormatException tooLarge) {
                // Integers beyond the long range fall through to a Double.
            }
        }
        return Double.parseDouble(literal);
    }

    private boolean digits() {
        int start = index;
        while (index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9') index++;
        return index > start;
    }

    private Object literal(String word, Object value) {
        if (!text.startsWith(word, index)) throw error();
        index += word.length();
        return value;
    }

    private boolean peek(char expected) {
        if (index < text.length() && text.charAt(index) == expected) {
            index++;
            return true;
        }
        return false;
    }

    private void expect(char expected) {
        if (!peek(expected)) throw error();
    }

    private void skipSpace() {
        while (index < text.length() && " \t\r\n".indexOf(text.charAt(index)) >= 0) index++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("JSON inválido na posição " + index);
    }
}
