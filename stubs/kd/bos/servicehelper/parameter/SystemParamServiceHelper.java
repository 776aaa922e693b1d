// Stand-in for the host platform's system-parameter service: parameters are the settings.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {
    @SuppressWarnings("unchecked")
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return new HashMap<String, String>((Map) System.getProperties());
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return System.getProperty(key);
    }
}
