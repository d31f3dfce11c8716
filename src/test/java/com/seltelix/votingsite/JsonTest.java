package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The JSON the site's API and Votifier V2 are read and written with. */
class JsonTest {

    @Test
    void rejectsMalformedText() {
        for (String bad : List.of("", "{", "[1,]", "{\"a\":1} x", "\"open", "tru", "{a:1}", "\"\\x\"", "1.2.3")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.asObject(Json.parse("[]")));
    }

    @Test
    void readsEveryKindAndFallsBack() {
        Map<String, Object> o = Json.asObject(Json.parse(
                " {\"i\":-5,\"d\":1.5,\"e\":2E3,\"b\":true,\"n\":null,\"o\":{\"k\":[1,\"x\"]},\"s\":\"q\\\"\\u0041\\n\\/\"} "));
        assertEquals(-5L, o.get("i"));
        assertEquals(1.5, o.get("d"));
        assertEquals(2000.0, o.get("e"));
        assertEquals(Boolean.TRUE, o.get("b"));
        assertTrue(o.containsKey("n") && o.get("n") == null);
        assertEquals(List.of(1L, "x"), Json.array(Json.object(o, "o"), "k"));
        assertEquals("q\"A\n/", Json.string(o, "s", null));
        assertEquals(List.of("i", "d", "e", "b", "n", "o", "s"), List.copyOf(o.keySet()));
        // Missing keys and other kinds give the default.
        assertEquals("def", Json.string(o, "i", "def"));
        assertEquals(1L, Json.number(o, "d", 0));
        assertEquals(7L, Json.number(o, "s", 7));
        assertTrue(Json.bool(o, "i", true));
        assertFalse(Json.bool(null, "b", false));
        assertTrue(Json.array(o, "o").isEmpty());
        assertTrue(Json.object(o, "missing").isEmpty());
    }

    @Test
    void writesEscapedObjects() {
        String text = Json.object().put("a", "x\"y\\\u0001\t").put("b", true).put("c", (String) null).build();
        assertEquals("{\"a\":\"x\\\"y\\\\\\u0001\\t\",\"b\":true,\"c\":null}", text);
        assertEquals("x\"y\\\u0001\t", Json.string(Json.asObject(Json.parse(text)), "a", null));
    }
}
