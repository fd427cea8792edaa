package com.zalrelix.eim.service.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.util.bytes.Utf8Util;

import org.junit.Test;

/**
 * The text message's format header: font, effects and the colour, which travels as BGR.
 */
public class EventTest {

    @Test
    public void formatSurvivesTheWire() {
        Event sent = new Event();
        sent.setText("red and bold");
        sent.setFontFamily("Comic Sans MS");
        sent.setColor(0xFF0000);
        sent.setBold(true);
        String wire = sent.toString();
        assertTrue(wire, wire.contains("CO=ff;"));
        Event received = (Event) parse(wire);
        assertEquals("red and bold", received.getText());
        assertEquals("Comic Sans MS", received.getFontName());
        assertEquals(0xFF0000, received.getColorValue());
        assertTrue(received.isBold());
        assertFalse(received.isItalic());
    }

    private static Message parse(String wire) {
        try {
            return PayloadParser.parse(Utf8Util.toBytes(wire));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
