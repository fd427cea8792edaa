/*
 * Parses one JSON text two ways. It is built into a node tree read by key, index and dotted path,
 * and it is streamed as handler callbacks, each given a path iterator for the current value. Also
 * checks that a syntax error reports its character position, and that an exception thrown by a
 * handler reaches the caller.
 */
package com.zalrelix.commonutil.codec.json;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JsonUtilTest {

    /**
     * Covers a string, integers, an object inside an array, null, a boolean and a decimal.
     */
    private static final String TEXT = "{\"name\":\"x\",\"list\":[1,{\"deep\":true},null],\"n\":{\"k\":2.5}}";

    @Test
    public void parsesToTree() throws Exception {
        final JsonObject root = (JsonObject) JsonUtil.parse(TEXT);
        assertEquals("x", ((JsonString) root.get("name")).getValue());
        final JsonArray list = (JsonArray) root.get("list");
        assertEquals(3, list.getCount());
        // An integer literal is kept as a Long, so 1L is expected.
        assertEquals(1L, ((JsonNumber) list.getAt(0)).getValue());
        assertEquals(JsonNode.Type.PRIMITIVE_NULL, list.getAt(2).getType());
        // Path parts are split at dots, and a number selects an array element: list.1.deep is key
        // deep of element 1 of list.
        assertEquals(Boolean.TRUE, ((JsonBoolean) root.getFromPath("list.1.deep")).getValue());
        // Parent links lead from the boolean to its object and then to the array.
        assertSame(list, root.getFromPath("list.1.deep").getParent().getParent());
        // A decimal literal comes back as a Double equal to 2.5.
        assertEquals(2.5, ((JsonNumber) root.getFromPath("n.k")).getValue());
        try {
            JsonUtil.parse("{\"a\":[1,2}");
            fail("malformed JSON accepted");
        } catch (JsonExceptionParse expected) {
            // Counting from 0, position 9 is the } that stands where the array needs a comma or ].
            assertEquals(9, expected.getPosition());
        }
    }

    @Test
    public void handlerSeesPaths() throws Exception {
        final List<String> seen = new ArrayList<String>();
        final JsonHandlerBase handler = new JsonHandlerBase() {
            private void add(IJsonPath context, Object value) {
                final StringBuilder sb = new StringBuilder();
                // Draining the iterator gives the path from the root down; the root itself gives
                // an empty path.
                while (context.hasNext())
                    sb.append('/').append(context.nextTag());
                seen.add(sb + "=" + value);
            }
            protected void startObject(IJsonPath context) { add(context, "{"); }
            // End callbacks add nothing, so only starts and values appear in the list.
            protected void endObject(IJsonPath context) { }
            protected void startArray(IJsonPath context) { add(context, "["); }
            protected void endArray(IJsonPath context) { }
            protected void primitive(IJsonPath context, Number value) { add(context, value); }
            protected void primitive(IJsonPath context, String value) throws JsonExceptionInterpret {
                // Throwing JsonExceptionInterpret from a callback ends the parse, and the
                // exception reaches the caller of parse.
                if (value.equals("bad"))
                    throw new JsonExceptionInterpret("rejected");
                add(context, value);
            }
            protected void primitive(IJsonPath context, Boolean value) { add(context, value); }
            protected void primitive(IJsonPath context) { add(context, null); }
        };
        JsonUtil.parse(TEXT, handler);
        // Array elements are tagged by index, and a container's start comes before its children.
        assertEquals("[={, /name=x, /list=[, /list/0=1, /list/1={, /list/1/deep=true, /list/2=null, /n={, /n/k=2.5]",
                seen.toString());
        try {
            JsonUtil.parse("[\"bad\"]", handler);
            fail("handler's rejection lost");
        } catch (JsonExceptionInterpret expected) {
            assertEquals("rejected", expected.getMessage());
        }
    }
}
