// Stand-in for the host platform's data entity: a JSON object read from a data record.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSONObject;

public class DynamicObject {
    private final JSONObject data;

    public DynamicObject(JSONObject data) {
        this.data = data;
    }

    public Object get(String name) {
        Object value = data.get(name);
        return value instanceof JSONObject ? new DynamicObject((JSONObject) value) : value;
    }

    public String getString(String name) {
        return data.getString(name);
    }
}
