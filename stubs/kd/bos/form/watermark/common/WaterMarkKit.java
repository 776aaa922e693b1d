// Stand-in for the host platform's watermark service: settings watermark.*, text drawn on pictures.
package kd.bos.form.watermark.common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

public class WaterMarkKit {
    private static final String[] PICTURES = {"png", "jpg", "jpeg", "gif", "bmp"};

    public static Map<String, Object> getWaterMarkMap(String fileName, String formId, boolean flag) {
        Map<String, Object> map = new HashMap<>();
        String text = System.getProperty("watermark.text");
        map.put("isAddWaterMark", text != null && !text.isEmpty());
        map.put("text", text);
        map.put("fontSize", System.getProperty("watermark.fontsize"));
        map.put("color", System.getProperty("watermark.color"));
        map.put("globalAlpha", System.getProperty("watermark.alpha"));
        return map;
    }

    public static boolean isAddDownloadWaterMark(String fileName, HttpServletRequest request) {
        return isAddDownloadWaterMark(fileName, request, false);
    }

    public static boolean isAddDownloadWaterMark(String fileName, HttpServletRequest request, boolean fromOnlyOffice) {
        String text = System.getProperty("watermark.text");
        return text != null && !text.isEmpty() && !fromOnlyOffice && fileName != null && Arrays.asList(PICTURES)
                .contains(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH));
    }

    public static InputStream addWaterMark(HttpServletRequest request, String fileName, InputStream in) {
        try {
            BufferedImage image = ImageIO.read(in);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.GRAY);
            graphics.drawString(System.getProperty("watermark.text"), 10, image.getHeight() / 2);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, fileName.substring(fileName.lastIndexOf('.') + 1), out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean dealWaterMark(HttpServletRequest request, String fileName, Map<String, Object> result, boolean flag) {
        if (!isAddDownloadWaterMark(fileName, request) || !(result.get("result") instanceof InputStream)) {
            return false;
        }
        result.put("result", addWaterMark(request, fileName, (InputStream) result.get("result")));
        return true;
    }
}
