/*
 * Drives preview.do with files stored through HostTestBase. With no settings, a PDF is streamed
 * inline, text gets a content type carrying its detected charset, pictures are served as images,
 * and other types are refused. Setting attachment.previewtype sends the preview to an outside
 * server: the answer then carries that server's address as a url or, for the OnlyOffice type, a
 * signed token. The workbook test turns on SPREAD_JS_PREVIEW so that an xlsx is answered as JSON
 * data for a spreadsheet view.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import kd.bos.HostTestBase;

class PreviewJobsTest extends HostTestBase {

    private static final byte[] PDF = "%PDF-1.4 preview".getBytes(StandardCharsets.UTF_8);

    private static Response preview(String path) throws Exception {
        return get("attachment/preview.do?path=" + enc(path));
    }

    @Test
    void pdfComesBackInline() throws Exception {
        Response response = preview(store("p.pdf", PDF));
        assertArrayEquals(PDF, response.body);
        assertEquals("application/pdf", response.header("Content-Type"));
        assertEquals("inline;filename=\"p.pdf\"", response.header("Content-Disposition"));
    }

    @Test
    void defaultPreviewByType() throws Exception {
        // The replace lets the check pass whether the header spells the charset UTF-8 or utf-8.
        assertEquals("text/plain;charset=utf-8", preview(store("u.txt", "文字".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type").replace("UTF-8", "utf-8"));
        // The same text saved as GBK is detected as GBK, and bytes that begin with the FF FE byte
        // order mark are detected as UTF-16LE.
        assertTrue(preview(store("g.txt", "文字".getBytes("GBK"))).header("Content-Type").endsWith("charset=GBK"));
        byte[] utf16 = new byte[] {(byte) 0xFF, (byte) 0xFE, 0x41, 0};
        assertTrue(preview(store("w.txt", utf16)).header("Content-Type").endsWith("charset=UTF-16LE"));
        // A .png holding PDF bytes still gets image/png, so the type follows the extension and not
        // the content.
        assertEquals("image/png", preview(store("i.png", PDF)).header("Content-Type"));
        // A docx with no conversion set up is refused with its extension in the message.
        assertEquals("文件类型不支持转换：docx", preview(store("d.docx", PDF)).json().getString("description"));

        String temp = upload(base + "attachment/uploadFile.do", "t.pdf", PDF).json().getString("downloadFilePath");
        // isFromCache=true lets preview read the temporary upload's downloadFilePath rather than a
        // stored path; the inline name still comes from the uploaded file name.
        Response cached = get("attachment/preview.do?isFromCache=true&path=" + enc(temp));
        assertArrayEquals(PDF, cached.body);
        assertEquals("inline;filename=\"t.pdf\"", cached.header("Content-Disposition"));
    }

    @Test
    void spreadJsPreviewOfAWorkbook() throws Exception {
        Workbook workbook = new Workbook();
        workbook.getWorksheets().get(0).getRange("A1").setValue("cell text");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        workbook.save(xlsx, SaveFileFormat.Xlsx);
        setting("SPREAD_JS_PREVIEW", "true");
        String path = store("s.xlsx", xlsx.toByteArray());
        JSONObject answer = preview(path).json();
        assertEquals("success", answer.getString("status"));
        assertTrue(answer.getJSONObject("data").toJSONString().contains("cell text"));
        // No open file ends with the stored path once the workbook has been read.
        assertTrue(openFiles().stream().noneMatch(file -> file.endsWith(path)));
    }

    @Test
    void previewServers() throws Exception {
        String pdf = store("k.pdf", PDF);
        // With type 6 the answer's url is kkfileviewurl plus onlinePreview?url=, then the
        // URL-encoded Base64 of this host's download URL, with the watermark text at the end.
        setting("attachment.previewtype", "6");
        setting("kkfileviewurl", "http://kk.local:8012/");
        setting("watermark.text", "secret");
        String url = preview(pdf).json().getString("url");
        assertTrue(url.startsWith("http://kk.local:8012/onlinePreview?url="), url);
        assertTrue(url.endsWith("&watermarkTxt=secret"), url);
        // The url parameter is cut out between ?url= and the first &, URL-decoded and then
        // Base64-decoded back to the download URL, which carries kdtoken, source=preview and the
        // full file name.
        String fileUrl = new String(Base64.getDecoder().decode(URLDecoder.decode(
                url.substring(url.indexOf("?url=") + 5, url.indexOf('&')), "UTF-8")), StandardCharsets.UTF_8);
        assertEquals(base + "attachment/download.do?path=" + enc(pdf) + "&kdtoken=1&source=preview&fullfilename=k.pdf",
                fileUrl);
        setting("kkfileviewurl", "");
        // Without a kkFileView address the answer is an error description instead of a url.
        assertEquals("未配置kkFileView服务访问地址。", preview(pdf).json().getString("description"));
        restoreSettings();

        // With type 3, the onlyOfficeData JSON is signed with HMAC-SHA256 under onlyoffice.jwtkey,
        // so claim a can be verified with that key. A picture is still served directly, and with
        // no key the token is empty.
        setting("attachment.previewtype", "3");
        setting("onlyoffice.jwtkey", "key");
        String token = get("attachment/preview.do?path=" + enc(pdf) + "&onlyOfficeData=" + enc("{\"a\":\"b\"}"))
                .json().getString("token");
        assertEquals("b", JWT.require(Algorithm.HMAC256("key")).build().verify(token).getClaim("a").asString());
        assertEquals("image/png", preview(store("o.png", PDF)).header("Content-Type"));
        setting("onlyoffice.jwtkey", "");
        assertEquals("", preview(pdf).json().getString("token"));

        String docx = store("w.docx", PDF);
        // Each pair is a preview type and the setting that holds its server address. Each type
        // answers with address?url= followed by the encoded download URL, and with status error
        // once the address is empty. Types 1 and 5 both use yzj.preview.url.
        String[][] servers = {{"21", "wps.url"}, {"22", "wps.private.url"}, {"4", "yozo.url"}, {"1", "yzj.preview.url"},
            {"5", "yzj.preview.url"}};
        for (String[] server : servers) {
            setting("attachment.previewtype", server[0]);
            setting(server[1], "http://server.local/view");
            assertEquals("http://server.local/view?url=" + enc(base + "attachment/download.do?path=" + enc(docx)),
                    preview(docx).json().getString("url"), server[0]);
            setting(server[1], "");
            assertEquals("error", preview(docx).json().getString("status"), server[0]);
        }
        setting("attachment.previewtype", "21");
        // With wps.v3 on, type 21 still answers with an address?url= link built on wps.url.
        setting("wps.v3", "true");
        setting("wps.url", "http://server.local/v3");
        assertTrue(preview(docx).json().getString("url").startsWith("http://server.local/v3?url="));
    }

    @Test
    void refusals() throws Exception {
        // An empty path, an unknown extension, a path without an extension, a .. segment and a
        // denied permission each get their own refusal.
        assertEquals("path为空,不存在", get("attachment/preview.do?path=").json().getString("description"));
        assertEquals("文件类型不支持预览：.xyz", preview(store("x.xyz", PDF)).json().getString("description"));
        assertEquals("文件后缀名不存在", preview("/a/noext").json().getString("description"));
        assertEquals("ILLEGAL_PATH", preview("/a/../b.pdf").json().getString("code"));
        setting("permission.denied", "bos_user/2NJ5VA7D2ONF");
        assertEquals("NO Permission!", get("attachment/preview.do?fId=bos_user&path=" + enc(store("n.pdf", PDF)))
                .json().getString("code"));
    }
}
