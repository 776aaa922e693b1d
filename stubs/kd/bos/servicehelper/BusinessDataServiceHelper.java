// Stand-in for the host platform's database: a record is the JSON file <host.data.dir>/<entity>/<pk>.json.
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityNum) {
        Path file = Paths.get(System.getProperty("host.data.dir", "data"), entityNum, pk + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return new DynamicObject(JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }
}
