/*
 * Covers the single-file download.do action and the ways it finds a file: a plain path, a
 * customAttachId link kept through PermissionParam, an attachId that points at an export log
 * record, and type plus id naming an attachment record. Other tests check the headers for browsers
 * and for mobile agents, watermarking of pictures, password-protected zips, byte ranges on mp4
 * files and the refusals for a missing parameter, an unknown or illegal path, a denied permission
 * and the per-minute limit. Each test stores its file through HostTestBase and reads the answer
 * back as bytes, text or JSON.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.google.common.io.ByteStreams;

import kd.bos.HostTestBase;
import kd.bos.svc.util.PermissionParam;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

class DownloadJobsTest extends HostTestBase {

    private static final byte[] CONTENT = "download me".getBytes(StandardCharsets.UTF_8);

    @Test
    void downloadGivesTheBytes() throws Exception {
        String path = store("d.txt", CONTENT);
        Response response = get("attachment/download.do?path=" + enc(path));
        assertArrayEquals(CONTENT, response.body);
        // By default Content-Disposition uses the filename* form with a UTF-8 prefix.
        assertEquals("attachment;filename*=UTF-8''d.txt", response.header("Content-Disposition"));
        assertEquals(String.valueOf(CONTENT.length), response.header("Content-Length"));
        // An Android User-Agent gets the plain quoted filename= form instead, with the name
        // percent-encoded so the space becomes %20; the fileName parameter takes the place of the
        // stored name.
        assertEquals("attachment;filename=\"new%20name.txt\"", get("attachment/download.do?path=" + enc(path)
                + "&fileName=" + enc("new name.txt"), "User-Agent", "Android 12").header("Content-Disposition"));
    }

    @Test
    void customLinkCountsDownAndExpires() throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("path", enc(store("c.txt", CONTENT)));
        // count 2 allows two downloads: the first two calls return the bytes and the third is told
        // the link no longer works.
        param.put("count", 2);
        PermissionParam.updatePermissionParam("link1", param);
        assertArrayEquals(CONTENT, get("attachment/download.do?customAttachId=link1").body);
        assertArrayEquals(CONTENT, get("attachment/download.do?customAttachId=link1").body);
        assertEquals("文件下载链接失效！", get("attachment/download.do?customAttachId=link1").json().getString("description"));

        // A disableTime one second in the past makes link2 time out on its first use, even though
        // count is still 2.
        param.put("disableTime", System.currentTimeMillis() - 1000);
        PermissionParam.updatePermissionParam("link2", param);
        assertEquals("链接已超时！", get("attachment/download.do?customAttachId=link2").json().getString("description"));

        param.remove("disableTime");
        // link3 adds an entity and a permission item, so the download also checks permission. With
        // count 1, the refused call followed by a successful one shows that a refusal does not use
        // up the count.
        param.put("entityNum", "bos_user");
        param.put("permItem", "2NJ5XVVCMBCL");
        param.put("count", 1);
        PermissionParam.updatePermissionParam("link3", param);
        setting("permission.denied", "bos_user");
        assertEquals("无访问权限！", get("attachment/download.do?customAttachId=link3").json().getString("description"));
        setting("permission.denied", "");
        assertArrayEquals(CONTENT, get("attachment/download.do?customAttachId=link3").body);
    }

    @Test
    void watermarkedPictureClosesItsFilesAndFailsWhenBroken() throws Exception {
        setting("watermark.text", "secret");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A valid 20 by 10 PNG is built in memory so that the watermark has a real image to draw
        // on.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        Response response = get("attachment/download.do?path=" + enc(store("w.png", png.toByteArray())));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(response.body)));
        // A .png whose bytes are not an image makes the action fail with 500.
        assertEquals(500, get("attachment/download.do?path=" + enc(store("broken.png", CONTENT))).status);
        // None of the files reported by openFiles contains tempFile once both downloads are done,
        // the failed one included.
        assertTrue(openFiles().stream().noneMatch(file -> file.contains("tempFile")));
    }

    @Test
    void exportAttachmentOnlyForItsCreator() throws Exception {
        String path = store("export.xlsx", CONTENT);
        // Records 100 and 200 share one stored file and differ only in creator id, 1 and 2; only
        // record 100 gives the file, so the caller counts as user 1.
        writeRecord("bos_exportlog", "100", "{\"creator\":{\"id\":\"1\"},\"downloadurl\":\"x/download.do?path=" + path + "\"}");
        writeRecord("bos_exportlog", "200", "{\"creator\":{\"id\":\"2\"},\"downloadurl\":\"x/download.do?path=" + path + "\"}");
        // Here attachId is the Base64 of pkId@entity, so 100@bos_exportlog names the record the
        // caller created.
        String own = Base64.getEncoder().encodeToString("100@bos_exportlog".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(CONTENT, get("attachment/download.do?attachId=" + own).body);
        String other = Base64.getEncoder().encodeToString("200@bos_exportlog".getBytes(StandardCharsets.UTF_8));
        assertEquals("无访问权限!", get("attachment/download.do?attachId=" + other).json().getString("description"));

        // attachId may also be a PermissionParam key holding logEntityNum and logPkId; this key
        // serves once, and the second call gets the same refusal as another user's record.
        Map<String, Object> param = new HashMap<>();
        param.put("logEntityNum", "bos_exportlog");
        param.put("logPkId", "100");
        PermissionParam.updatePermissionParam("export1", param);
        assertArrayEquals(CONTENT, get("attachment/download.do?attachId=export1").body);
        assertEquals("无访问权限!", get("attachment/download.do?attachId=export1").json().getString("description"));
    }

    @Test
    void formAttachmentByTypeAndId() throws Exception {
        writeRecord("attachment", "att1", "{\"path\":\"" + store("f.txt", CONTENT) + "\",\"fileName\":\"表单.txt\"}");
        // type=0 with an id looks up the attachment record; the header name comes from its
        // fileName, percent-encoded because it is not ASCII.
        Response response = get("attachment/download.do?type=0&id=att1");
        assertArrayEquals(CONTENT, response.body);
        assertEquals("attachment;filename*=UTF-8''" + enc("表单.txt"), response.header("Content-Disposition"));
    }

    @Test
    void passwordGivesAnEncryptedZip() throws Exception {
        Response response = get("attachment/download.do?path=" + enc(store("z.txt", CONTENT)) + "&password=pw");
        // With a password the file is wrapped in a zip named after the file with .zip added,
        // holding one entry under the original name.
        assertEquals("attachment;filename*=UTF-8''z.txt.zip", response.header("Content-Disposition"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body), "pw".toCharArray())) {
            assertEquals("z.txt", zip.getNextEntry().getFileName());
            assertArrayEquals(CONTENT, ByteStreams.toByteArray(zip));
        }
    }

    @Test
    void rangeOfAnMp4() throws Exception {
        String path = store("v.mp4", "0123456789".getBytes(StandardCharsets.UTF_8));
        // A Range is inclusive at both ends: bytes=2-5 of the ten bytes 0123456789 gives the four
        // bytes 2345 with status 206 and Content-Range bytes 2-5/10, and the open range bytes=2-
        // runs to the last byte.
        Response response = get("attachment/download.do?path=" + enc(path), "Range", "bytes=2-5");
        assertEquals(206, response.status);
        assertEquals("bytes 2-5/10", response.header("Content-Range"));
        assertEquals("2345", response.text());
        assertEquals("23456789", get("attachment/download.do?path=" + enc(path), "Range", "bytes=2-").text());
    }

    @Test
    void refusals() throws Exception {
        assertEquals("参数错误：缺少path参数。", get("attachment/download.do").json().getString("description"));
        // An unknown path is answered with plain text, not JSON.
        assertEquals("附件不存在！", get("attachment/download.do?path=/none/x.txt").text());
        assertEquals("ILLEGAL_PATH", get("attachment/download.do?path=/a/../b.txt").json().getString("code"));
        String path = enc(store("r.txt", CONTENT));
        // The denial names a form and an item joined by a slash; only the request with
        // fId=bos_user is refused, while fId=other still gets the file.
        setting("permission.denied", "bos_user/2NJ5XVVCMBCL");
        assertEquals("NO Permission!", get("attachment/download.do?fId=bos_user&path=" + path).json().getString("code"));
        assertArrayEquals(CONTENT, get("attachment/download.do?fId=other&path=" + path).body);
        // With downloadlimit 1, three downloads in a row end with the per-minute refusal, whose
        // message quotes the limit of 1.
        setting("downloadlimit", "1");
        String last = "";
        for (int i = 0; i < 3; i++) {
            last = get("attachment/download.do?path=" + path).text();
        }
        assertEquals("每分钟最多下载1次，请稍后再试。", JSON.parseObject(last).getString("description"));
    }
}
