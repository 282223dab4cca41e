package org.puredata.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for libpd's IoUtils (org.puredata.core.utils), which is not served: unpacks a zip
 * resource, such as a bundled patch, into a folder.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Returns nothing, where libpd's version returns the list of extracted files.
     */
    public static void extractZipResource(InputStream in, File destDir, boolean overwrite) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (overwrite || !file.exists()) {
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
