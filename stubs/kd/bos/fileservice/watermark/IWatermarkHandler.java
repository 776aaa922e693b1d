// Stand-in for the host platform's watermark handler contract: its temporary folder.
package kd.bos.fileservice.watermark;

import java.io.File;

public interface IWatermarkHandler {
    String TEMP_DIR = System.getProperty("java.io.tmpdir").endsWith(File.separator)
            ? System.getProperty("java.io.tmpdir") : System.getProperty("java.io.tmpdir") + File.separator;
}
