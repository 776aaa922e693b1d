/*
 * Checks downloadAll.do, which packs several files into one zip named after the form's caption and
 * the current date. downloadAll posts the form fields. twoFilesNamedA builds a file list whose two
 * entries share a name but come from two sources, one stored and one uploaded as a temporary file.
 * unzip reads the answer back into a map from entry name to bytes, with or without a password.
 * formRecord writes the bos_user form record once, which gives the zip its caption name, and
 * stagingFolders counts download_all folders in the temp directory so a test can show none are
 * left behind.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.google.common.io.ByteStreams;

import kd.bos.HostTestBase;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

class DownloadAllJobsTest extends HostTestBase {

    private static final byte[] FIRST = "first".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SECOND = "second".getBytes(StandardCharsets.UTF_8);

    private static Response downloadAll(String fId, String fileInfo, String password) throws Exception {
        // fileInfo is JSON, so it is URL-encoded to survive the form body; a null password leaves
        // the field out entirely rather than sending it empty.
        String body = "fId=" + fId + "&pageId=p1&fileInfo=" + enc(fileInfo) + (password == null ? "" : "&password=" + password);
        return post("attachment/downloadAll.do", "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String twoFilesNamedA() throws Exception {
        String url = "attachment/download.do?path=" + enc(store("x.txt", FIRST));
        // The second entry points at the url the temporary upload returns, so the zip must draw on
        // both the attachment store and the temporary store.
        String temp = upload(base + "attachment/uploadFile.do", "y.txt", SECOND).json().getString("url");
        return "[{\"url\":\"" + url + "\",\"name\":\"a.txt\"},{\"url\":\"" + temp + "\",\"name\":\"a.txt\"}]";
    }

    private static Map<String, byte[]> unzip(byte[] zip, String password) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip),
                password == null ? null : password.toCharArray())) {
            LocalFileHeader entry;
            while ((entry = in.getNextEntry()) != null) {
                // zip4j's stream reports end of data at each entry's boundary, so toByteArray
                // reads only the current entry; a repeated entry name would overwrite the earlier
                // value in the map.
                entries.put(entry.getFileName(), ByteStreams.toByteArray(in));
            }
        }
        return entries;
    }

    private static int stagingFolders() {
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("download_all"));
        // File.list returns null when the directory cannot be listed, which is counted as zero.
        return names == null ? 0 : names.length;
    }

    @BeforeAll
    static void formRecord() throws Exception {
        writeRecord("form", "bos_user", "{\"caption\":\"用户\"}");
    }

    @Test
    void zipHoldsEveryFileUnderItsName() throws Exception {
        int staging = stagingFolders();
        Response response = downloadAll("bos_user", twoFilesNamedA(), null);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The name is caption, underscore, the yyyy-MM-dd date and .zip, percent-encoded in the
        // filename* form with the UTF-8 prefix.
        assertEquals("attachment;filename*=UTF-8''" + enc("用户_" + date + ".zip"), response.header("Content-Disposition"));
        Map<String, byte[]> entries = unzip(response.body, null);
        // Two entries both named a.txt come out as a.txt and a(1).txt, the second copy getting a
        // counter before its extension.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "a(1).txt")), entries.keySet());
        assertEquals(new HashSet<>(Arrays.asList("first", "second")),
                entries.values().stream().map(String::new).collect(Collectors.toSet()));
        // The number of staging folders is the same after the request as before it.
        assertEquals(staging, stagingFolders());

        // bos_other has no form record, so the zip name is built from the form id itself; the
        // password pw must open the encrypted zip, which holds the same entry names.
        Response encrypted = downloadAll("bos_other", twoFilesNamedA(), "pw");
        assertTrue(encrypted.header("Content-Disposition").endsWith(enc("bos_other_" + date + ".zip")));
        assertEquals(entries.keySet(), unzip(encrypted.body, "pw").keySet());
    }

    @Test
    void extensionClassHandlesTheZip() throws Exception {
        // With fileservice.ext naming TestBatchDownloadExtService, the response body is that
        // class's text instead of a zip.
        setting("fileservice.ext", TestBatchDownloadExtService.class.getName());
        assertEquals("被加密了", downloadAll("bos_user", twoFilesNamedA(), null).text());
    }

    @Test
    void refusals() throws Exception {
        String url = "attachment/download.do?path=" + enc(store("x.txt", FIRST));
        assertEquals("文件名不能包含下列任何字符：*。", downloadAll("bos_user",
                "[{\"url\":\"" + url + "\",\"name\":\"a*.txt\"}]", null).json().getString("description"));
        // A tempfile URL whose id is not found in the tempfile.memory store counts as an expired
        // temporary file.
        assertEquals("不支持下载已过期的临时文件。", downloadAll("bos_user",
                "[{\"url\":\"tempfile/download.do?configKey=tempfile.memory&id=gone\",\"name\":\"a.txt\"}]", null)
                .json().getString("description"));
        // Once bos_user is listed as denied, the refusal names the form by the caption written in
        // formRecord.
        setting("permission.denied", "bos_user");
        assertEquals("无“用户”的“下载”权限，请联系管理员。", JSON.parseObject(downloadAll("bos_user",
                "[{\"url\":\"" + url + "\"}]", null).text()).getString("description"));
    }
}
