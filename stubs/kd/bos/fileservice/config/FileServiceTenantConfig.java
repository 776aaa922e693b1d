// Stand-in for the host platform's per-tenant file-service switches, read from the settings.
package kd.bos.fileservice.config;

public enum FileServiceTenantConfig {
    DOWNLOAD_FILE_SIZE_DEF_ENABLE("fileservice.downloadfilesize");

    private final String key;

    FileServiceTenantConfig(String key) {
        this.key = key;
    }

    public boolean getBooleanTenant() {
        return Boolean.parseBoolean(System.getProperty(key, "false"));
    }
}
