package br.com.obralix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void parsesEachTypeIntoPlainJdkValues() {
        Map<String, Object> value = QueueStore.object(Json.parse(
                " {\"a\": 12, \"b\": -1.5e2, \"c\": null, \"d\": [true, false], \"e\": \"x\\\"\\\\\\u00e9\\n\", \"f\": {}} "));
        assertEquals(12L, value.get("a"));
        assertEquals(-150.0, value.get("b"));
        assertTrue(value.containsKey("c"));
        assertEquals(List.of(true, false), value.get("d"));
        assertEquals("x\"\\é\n", value.get("e"));
        assertEquals(Map.of(), value.get("f"));
        assertEquals(List.of("a", "b", "c", "d", "e", "f"), List.copyOf(value.keySet()));
    }

    @Test
    void rejectsMalformedText() {
        for (String text : List.of("", "{", "[1,]", "{\"a\" 1}", "01", "1.", "-", "\"a", "tru", "{} x", "\"\u0001\"", "\"\\x\"", "\"\\u00g1\"")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(text), text);
        }
    }

    @Test
    void writesEscapedTextThatParsesBack() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("text", "Ana \"Bia\" \\ \u0001\t");
        value.put("list", Arrays.asList(1, 2L, 2.5, null, false));
        assertEquals("{\"text\":\"Ana \\\"Bia\\\" \\\\ \\u0001\\t\",\"list\":[1,2,2.5,null,false]}", Json.stringify(value));
        assertEquals("Ana \"Bia\" \\ \u0001\t", QueueStore.object(Json.parse(Json.stringify(value))).get("text"));
        assertThrows(IllegalArgumentException.class, () -> Json.stringify(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> Json.stringify(new Object()));
    }
}
