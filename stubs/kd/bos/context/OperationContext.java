// Stand-in for the host platform's operation context: what form and operation the thread serves.
package kd.bos.context;

/**
 * Binds form and operation settings to the current thread through set.
 */
public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();
    private String appId;
    private String formId;
    private String formName;
    private String opKey;
    private String opMethod;

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
