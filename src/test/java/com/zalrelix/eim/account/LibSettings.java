/*
 * Saves each lib properties file just before the test class first writes it and puts it back in
 * after(); a file that did not exist before is deleted again. The saved map is filled only on a
 * file's first write, so writing the same service twice still restores the content from before
 * either write.
 */
package com.zalrelix.eim.account;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * The settings files lib/&lt;service&gt;.properties that EIMManagerAccount.createRegister reads,
 * written for a test class (a class rule) and put back as they were after it.
 */
public final class LibSettings extends ExternalResource {

    private final Map<File, byte[]> saved = new HashMap<File, byte[]>();

    public void write(final IEIMRegisterAccount.Uid service, final String line) throws IOException {
        final File file = new File("lib", service.getName().toLowerCase(Locale.ENGLISH) + ".properties");
        if (!saved.containsKey(file)) {
            // A null value marks a file that did not exist, so after() deletes it instead of
            // writing it back.
            saved.put(file, file.exists() ? Files.readAllBytes(file.toPath()) : null);
        }
        file.getParentFile().mkdirs();
        // The file is replaced whole by this one line, so an earlier write for the same service is
        // lost.
        Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    protected void after() {
        for (final Map.Entry<File, byte[]> entry : saved.entrySet()) {
            try {
                if (null == entry.getValue()) {
                    Files.deleteIfExists(entry.getKey().toPath());
                } else {
                    Files.write(entry.getKey().toPath(), entry.getValue());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
