// Stand-in for the host platform's attachment path naming for a bill.
package kd.bos.servicehelper;

import java.util.UUID;

import kd.bos.context.RequestContext;

public class AttachmentPersistenceUtil {
    public static String getAttachmentPath(String appId, String fId, String attKey, Object billPkId, String fileName) {
        RequestContext rc = RequestContext.get();
        return "/" + rc.getTenantCode() + "/" + rc.getAccountId() + "/" + appId + "/" + fId + "/" + billPkId + "/"
                + attKey + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
    }
}
