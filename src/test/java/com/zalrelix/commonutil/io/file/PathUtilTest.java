/*
 * Checks PathUtil's parent test, file-kind tests and extension handling on a real temporary folder
 * and file and on plain name strings. It then removes what it made, innermost first.
 */
package com.zalrelix.commonutil.io.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PathUtilTest {

    @Test
    public void parentsAndExtensions() throws Exception {
        final File folder = Files.createTempDirectory("pathutil").toFile();
        final File sub = new File(folder, "sub");
        assertTrue(sub.mkdir());
        final File item = new File(sub, "report.pdf");
        assertTrue(item.createNewFile());
        // A grandparent counts as a parent; the reverse direction does not.
        assertTrue(PathUtil.isParentOf(folder, item));
        assertFalse(PathUtil.isParentOf(sub, folder));
        assertTrue(PathUtil.isTraversable(sub));
        assertTrue(PathUtil.isCommonFile(item));

        // An existing matching extension gives back the same File object.
        assertSame(item, PathUtil.ensureExtension(item, "pdf"));
        // A leading dot on the extension is accepted, and a different extension is appended, not
        // swapped in.
        assertEquals(new File(sub, "report.pdf.txt"), PathUtil.ensureExtension(item, ".txt"));
        // A dotted extension is appended whole.
        assertEquals("backup.tar.gz", PathUtil.ensureExtension("backup", "tar.gz"));
        // Only the text after the last dot counts, and a name ending in a dot has none.
        assertEquals("gz", PathUtil.getExtension("a.tar.gz"));
        assertNull(PathUtil.getExtension("name."));
        try {
            PathUtil.ensureExtension("report", "");
            fail("empty extension accepted");
        } catch (IllegalArgumentException expected) {
        }
        // The file goes first, then the folders, since File.delete fails on a non-empty folder.
        item.delete();
        sub.delete();
        folder.delete();
    }
}
