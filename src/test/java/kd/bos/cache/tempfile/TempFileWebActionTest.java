package kd.bos.cache.tempfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.HostTestBase;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.svc.util.PermissionParam;

class TempFileWebActionTest extends HostTestBase {

    private static String put(String content, String filename) throws Exception {
        String answer = get("tempfile/testPut.do?content=" + content + "&filename=" + filename).text();
        assertTrue(answer.startsWith("{'success':'true';'url':tempfile/download.do?configKey="), answer);
        return answer.substring(answer.indexOf("tempfile/"), answer.length() - 1);
    }

    @Test
    void putThenDownload() throws Exception {
        Response response = get(put("abc", "a.txt"));
        assertEquals("abc", response.text());
        assertEquals("attachment;filename*=UTF-8''a.txt", response.header("Content-Disposition"));
        assertEquals("attachment;filename*=UTF-8''b.txt",
                get(put("abc", "a.txt") + "&fileName=b.txt").header("Content-Disposition"));
    }

    @Test
    void printIsInlinePdf() throws Exception {
        Response response = get(put("%25PDF", "p.pdf").replace("download.do", "print.do"));
        assertEquals("%PDF", response.text());
        assertTrue(response.header("Content-Type").startsWith("application/pdf"));
        assertTrue(response.header("Content-Disposition").startsWith("inline;"));
        assertEquals("{'success':'false';'errorCode':'File NotFound'}",
                get("tempfile/print.do?configKey=tempfile.memory&id=none").text());
    }

    @Test
    void removeAnswersSuccess() throws Exception {
        assertEquals("{\"status\":\"success\"}", get("tempfile/remove.do").text());
    }

    @Test
    void linkRules() throws Exception {
        assertEquals("{'success':'false';'errorCode':'File NotFound'}",
                get("tempfile/download.do?configKey=tempfile.memory&id=none").text());
        assertEquals("文件下载链接失效！", get("tempfile/download.do?id=x").json().getString("description"));

        String once = put("one", "o.txt");
        String onceId = once.substring(once.indexOf("&id=") + 4);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true))
                .put("is_Lose_Efficacy" + onceId, "false");
        assertEquals("one", get(once).text());
        assertEquals("文件下载链接失效！", get(once).json().getString("description"));

        String counted = put("two", "t.txt");
        Map<String, Object> param = new HashMap<>();
        param.put("count", 1);
        PermissionParam.updatePermissionParam("is_Lose_Efficacy" + counted.substring(counted.indexOf("&id=") + 4), param);
        assertEquals("two", get(counted).text());
        assertEquals("链接已超时！", get(counted).json().getString("description"));

        String expired = put("three", "e.txt");
        param.put("disableTime", System.currentTimeMillis() - 1000);
        PermissionParam.updatePermissionParam("is_Lose_Efficacy" + expired.substring(expired.indexOf("&id=") + 4), param);
        assertEquals("timeout!", get(expired).json().getString("code"));
    }
}
