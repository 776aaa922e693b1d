// Stand-in for the host platform's service dispatcher: answers the few services these actions call from the settings and data records.
package kd.bos.web;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DispatchServiceHelper {
    /**
     * Unlike the platform's dispatcher, which calls the named service of the running platform,
     * this stub answers a handful of service and method pairs from system properties or attachment
     * records, and throws for any other pair.
     */
    public static Object invokeBOSService(String service, String method, Object... args) {
        switch (service + "." + method) {
            case "SystemParamService.loadPublicParameterFromCache":
                return System.getProperty(String.valueOf(args[0]));
            case "IAttachmentService.checkFilePermission":
                return Boolean.parseBoolean(System.getProperty("attachment.checkfilepermission", "true"));
            case "IAttachmentService.isEncrptyPath":
                return Boolean.parseBoolean(System.getProperty("attachment.encryptpath", "false"));
            case "IAttachmentService.getAttachmentInfoById":
                DynamicObject info = BusinessDataServiceHelper.loadSingle(args[1], "attachment");
                Map<String, Object> map = new HashMap<>();
                map.put("path", info.getString("path"));
                map.put("fileName", info.getString("fileName"));
                return map;
            case "PermissionService.checkPermission":
                String denied = "," + System.getProperty("permission.denied", "").replace(" ", "") + ",";
                return !denied.contains("," + args[2] + ",") && !denied.contains("," + args[2] + "/" + args[3] + ",");
            default:
                throw new UnsupportedOperationException(service + "." + method + Arrays.toString(args));
        }
    }
}
