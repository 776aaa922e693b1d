// Stand-in for the host platform's upload check result.
package kd.bos.file.security;

/**
 * Check outcome and name; getErrorMsg returns null.
 */
public class FileCheckResult {
    private final boolean checkResult;
    private final String realFileName;

    public FileCheckResult(boolean checkResult, String realFileName) {
        this.checkResult = checkResult;
        this.realFileName = realFileName;
    }

    public boolean isCheckReuslt() {
        return checkResult;
    }

    public String getErrorMsg() {
        return null;
    }

    public String getRealFileName() {
        return realFileName;
    }
}
