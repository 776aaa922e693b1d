// Stand-in for the host platform's bill-to-file mapping table: logs the removal.
package kd.bos.attachment.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BillFileMappingWriter {
    private static final Log log = LogFactory.getLog(BillFileMappingWriter.class);

    public static void removeMappingRecord(String path, String type) {
        log.info("remove file mapping " + type + " " + path);
    }
}
