// Stand-in for the host platform's service registry: parameter services read the settings.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.param.service.IParameterHelperService;
import kd.bos.param.service.IParameterReaderService;

public class ServiceSvcFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        if (clazz == IParameterReaderService.class) {
            IParameterReaderService reader = group -> new HashMap<String, Object>((Map) System.getProperties());
            return (T) reader;
        }
        if (clazz == IParameterHelperService.class) {
            IParameterHelperService helper = () -> Long.parseLong(System.getProperty("org.rootid", "100000"));
            return (T) helper;
        }
        throw new UnsupportedOperationException(clazz.getName());
    }
}
