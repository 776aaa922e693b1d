/*
 * Exercises the attachment endpoints that outside services call back into, all over HTTP through
 * the HostTestBase helpers: removing a stored file, removing an Excel preview, the two WPS
 * callbacks, the OnlyOffice save callback and the forwarding of requests marked ctsy. Each file is
 * put in place with store. Its returned path is URL-encoded with enc before it goes into a query
 * string. Each answer is then read as JSON, text or raw bytes.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.HostTestBase;

class CallbackJobsTest extends HostTestBase {

    private static final byte[] CONTENT = "callback".getBytes(StandardCharsets.UTF_8);

    @Test
    void removeDeletesTheFile() throws Exception {
        String path = enc(store("r.txt", CONTENT));
        assertEquals("success", get("attachment/remove.do?path=" + path).json().getString("status"));
        // After a successful remove, download.do answers with plain text rather than JSON, so
        // text() is compared and not a JSON field.
        assertEquals("附件不存在！", get("attachment/download.do?path=" + path).text());
        // A path with a .. segment is refused with the code ILLEGAL_PATH in the JSON answer.
        assertEquals("ILLEGAL_PATH", get("attachment/remove.do?path=/a/../r.txt").json().getString("code"));
    }

    @Test
    void removeExcelPreviewNeedsAnId() throws Exception {
        // removeExcelPreview succeeds for id=1 and answers with status error and this description
        // when id is absent.
        assertEquals("success", get("attachment/removeExcelPreview.do?id=1").json().getString("status"));
        JSONObject answer = get("attachment/removeExcelPreview.do").json();
        assertEquals("error", answer.getString("status"));
        assertEquals("the param(id) can not be null!", answer.getString("description"));
    }

    @Test
    void wpsCallbacks() throws Exception {
        String path = store("w.docx", CONTENT);
        JSONObject file = get("attachment/fileInfoForWps.do?path=" + enc(path)).json().getJSONObject("file");
        assertEquals("w.docx", file.getString("name"));
        assertEquals(CONTENT.length, file.getIntValue("size"));
        // Fetching the download_url given to WPS must return the stored bytes unchanged.
        assertArrayEquals(CONTENT, get(file.getString("download_url")).body);
        // onNotifyForWps answers 200 to an arbitrary cmd; only the status is checked.
        assertEquals(200, post("attachment/onNotifyForWps.do", "application/json", "{\"cmd\":\"x\"}".getBytes()).status);
    }

    @Test
    void onlyOfficeSaveStoresTheEditedDocument() throws Exception {
        String path = store("o.docx", CONTENT);
        byte[] edited = "edited".getBytes(StandardCharsets.UTF_8);
        String editedUrl = base + "attachment/download.do?path=" + enc(store("e.docx", edited));
        // The callback body has status 2 and a url pointing back at this host's download of
        // e.docx; the test expects the file at path to be replaced by the bytes fetched from that
        // url.
        String body = "{\"status\":2,\"url\":\"" + editedUrl + "\"}";
        assertEquals("{\"error\":0}", post("attachment/onlyOfficeEditCallback.do?path=" + enc(path), "application/json",
                body.getBytes(StandardCharsets.UTF_8)).text());
        // The original path now holds the edited bytes, so the callback wrote over it in place
        // rather than storing under a new path.
        assertArrayEquals(edited, get("attachment/download.do?path=" + enc(path)).body);
    }

    @Test
    void ctsyRequestsAreForwarded() throws Exception {
        // With ctsy.url set, each listed action called with ctsy=true answers 302 to the same
        // action and query string under that base; the trailing slash lets the action be appended
        // directly.
        setting("ctsy.url", "http://ctsy.local:9000/");
        String[] actions = {"attachment/upload.do", "attachment/uploadFile.do", "attachment/download.do",
            "attachment/downloadAll.do", "attachment/preview.do", "attachment/remove.do", "tempfile/download.do",
            "tempfile/print.do", "tempfile/remove.do"};
        for (String action : actions) {
            Response response = get(action + "?path=%2Fa%2Fb.txt&ctsy=true");
            assertEquals(302, response.status, action);
            assertEquals("http://ctsy.local:9000/" + action + "?path=%2Fa%2Fb.txt&ctsy=true", response.header("Location"));
        }
    }
}
