// Stand-in for the host platform's file-record table: logs the records.
package kd.bos.servicehelper.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.FileRecord;

public class FileRecordUtil {
    private static final Log log = LogFactory.getLog(FileRecordUtil.class);

    public static void doLog(List<FileRecord> records) {
        log.info("file records " + records);
    }
}
