// Stand-in for the host platform's attachment path naming: /tenant/account/yyyyMM/uuid/fileName.
package kd.bos.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenant, String account, String uuid, String fileName) {
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        return "/" + tenant + "/" + account + "/" + month + "/" + uuid + "/" + fileName;
    }
}
