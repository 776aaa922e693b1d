// Stand-in for the host platform's delayed clean-up of temporary files.
package kd.bos.fileservice.utils;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileTimeoutUtil {
    private static final ScheduledExecutorService CLEANER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "file-timeout");
        thread.setDaemon(true);
        return thread;
    });

    public static void removeFile(String path, String tag, long delayMs) {
        CLEANER.schedule(() -> new File(path).delete(), delayMs, TimeUnit.MILLISECONDS);
    }
}
