// Stand-in for the host platform's application-parameter key.
package kd.bos.entity.param;

/**
 * Carries appId, viewType, orgId and actBookId values.
 */
public class AppParam {
    private String appId;
    private String viewType;
    private long orgId;
    private Long actBookId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }
}
