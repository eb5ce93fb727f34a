/*
 * Extracts every entry of a zip archive under a target folder, creating directories as needed and
 * copying each file's bytes in 8 KB chunks. Each entry's resolved path is checked against the
 * folder first. An entry that would land outside it aborts the whole extraction with an
 * IOException, and entries already written stay on disk.
 */
package cube.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 压缩文件工具。
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * 解压文件到指定目录。
     */
    public static void unZipFile(File zip, String folder) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                // Comparing canonical paths catches names such as ../x. The appended separator
                // stops a sibling such as /data/out2 from passing as inside /data/out.
                if (!target.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        }
    }
}
