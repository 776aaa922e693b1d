// Stand-in for the host platform's file helpers: previewable types and picture compression.
package kd.bos.fileservice.utils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.google.common.io.ByteStreams;

public class FileUtil {
    private static final List<String> PREVIEW_EXTS = Arrays.asList("pdf", "txt", "png", "jpg", "jpeg", "gif", "bmp",
            "svg", "mp4", "doc", "docx", "xls", "xlsx", "ppt", "pptx");

    public static boolean isExtExist(String ext) {
        return PREVIEW_EXTS.contains(ext.toLowerCase(Locale.ENGLISH));
    }

    public static InputStream compressPic(String fileName, InputStream in, long maxBytes) {
        try {
            byte[] data = ByteStreams.toByteArray(in);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            String format = fileName.substring(fileName.lastIndexOf('.') + 1);
            while (image != null && data.length > maxBytes && image.getWidth() > 1) {
                int width = image.getWidth() * 3 / 4;
                int height = Math.max(1, image.getHeight() * 3 / 4);
                BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(scaled, format, out);
                image = scaled;
                data = out.toByteArray();
            }
            return new ByteArrayInputStream(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
