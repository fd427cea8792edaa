/*
 * Checks two file helpers by round trip. A map written as XML through KXmlBuilder must read back
 * as entry elements with key and value attributes. Properties stored through JMFCodecProperties,
 * to a file and to a string, must load back with the same values.
 */
package com.zalrelix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zalrelix.dev.JMFCodecProperties;

public class KXmlBuilderTest {

    @Test
    public void mapSavedAsXmlReadsBack() throws Exception {
        // Insertion order is kept, so the first entry element read back must be width.
        final Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        map.put("width", 320);
        map.put("height", 240);
        final File file = File.createTempFile("kxml", ".xml");
        file.deleteOnExit();
        KXmlBuilder.saveXML("formats", file, root -> KXmlBuilder.buildXml(root, map, "map", "entry", "key", "value", true));

        final Document doc = KXmlBuilder.readXML(file);
        final NodeList entries = doc.getElementsByTagName("entry");
        assertEquals(2, entries.getLength());
        final Element first = (Element) entries.item(0);
        assertEquals("width", first.getAttribute("key"));
        assertEquals(320, KXmlBuilder.getInt(first.getAttribute("value"), -1));
        // A value that does not parse gives the default that is passed in.
        assertEquals(-1, KXmlBuilder.getInt("not a number", -1));
        // Malformed XML text gives null instead of throwing.
        assertNull(KXmlBuilder.readXML("<unclosed>"));
    }

    @Test
    public void codecPropertiesStoreAndLoad() throws Exception {
        final Properties props = new Properties();
        props.setProperty("quality", "7");
        final File file = File.createTempFile("codec", ".properties");
        file.deleteOnExit();
        assertTrue(JMFCodecProperties.storeInFile(props, file, "test"));
        final Properties loaded = new Properties();
        assertTrue(JMFCodecProperties.loadFromFile(file, loaded));
        assertEquals("7", loaded.getProperty("quality"));
        assertTrue(JMFCodecProperties.loadFromString(JMFCodecProperties.storeInString(props), loaded));
        // A null string reports failure through the return value.
        assertFalse(JMFCodecProperties.loadFromString(null, new Properties()));
    }
}
