// Stand-in for the host platform's attachment service helper: file-name symbols and size settings.
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
    private static final String SPECIAL_SYMBOLS = "\\/:*?\"<>|";

    public static String checkSpeSymbol(String fileName) {
        StringBuilder found = new StringBuilder();
        for (char symbol : SPECIAL_SYMBOLS.toCharArray()) {
            if (fileName != null && fileName.indexOf(symbol) >= 0) {
                found.append(symbol);
            }
        }
        return found.toString();
    }

    public static long getCompressPicSize() {
        return Long.parseLong(System.getProperty("attachment.compresspicsize", "0"));
    }

    public static long getDownloadNeedFreeSpace() {
        return Long.parseLong(System.getProperty("attachment.downloadneedfreespace", "0"));
    }
}
