// Stand-in for the host platform's local staging of batch downloads: a temporary folder and its zip.
package kd.bos.svc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileHandlerUtil {
    public static File createSaveDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    public static void flushToLocal(String name, String subDir, InputStream in, File dir, boolean close) throws IOException {
        try (InputStream input = in) {
            Files.copy(input, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String createZipForLocal(String fileName, String subDir, File dir, boolean close) throws IOException {
        File zip = new File(dir.getParentFile(), dir.getName() + "_" + fileName);
        try (OutputStream out = new FileOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (File file : dir.listFiles()) {
                zipOut.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zipOut);
                zipOut.closeEntry();
            }
        }
        return zip.getPath();
    }
}
