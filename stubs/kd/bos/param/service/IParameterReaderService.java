// Stand-in for the host platform's public-parameter reader.
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {
    Map<String, Object> loadPublicParameterFromCache(String group);
}
