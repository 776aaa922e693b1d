/*
 * Tests uploads through upload.do, uploadFile.do, the mobile form of uploadFile.do and
 * AttachmentAction.upload2, each proved by downloading the stored bytes back. For the mobile test,
 * startHttpsSource runs a local HTTPS server that answers every request with CONTENT, and the
 * mobile file list points at that server. upload2 is called directly with a proxy response whose
 * only working method is getOutputStream, so the JSON it writes lands in a byte buffer. refusal
 * wraps an upload that must fail and returns its description.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kd.bos.HostTestBase;

class UploadJobsTest extends HostTestBase {

    private static final byte[] CONTENT = "hello 附件".getBytes(StandardCharsets.UTF_8);

    @Test
    void uploadStoresAndDownloadsTheBytes() throws Exception {
        // After the URL, file name and bytes, upload takes name-value pairs of form fields.
        JSONObject answer = upload(base + "attachment/upload.do", "a.txt", CONTENT, "appId", "bos", "fId", "bos_upload",
                "pageId", "p1", "key", "0_att").json();
        assertEquals("success", answer.getString("status"));
        String path = answer.getString("url");
        // The stored path ends with the uploaded file name.
        assertTrue(path.endsWith("/a.txt"), path);
        assertArrayEquals(CONTENT, get("attachment/download.do?path=" + enc(path)).body);
        // Storing the same name and bytes again gives a different path, so two files with the same
        // name do not share a path.
        assertNotEquals(path, store("a.txt", CONTENT));
    }

    @Test
    void temporaryUploadGivesADownloadableUrl() throws Exception {
        // Both the temporary upload action and upload.do with tempstorage=true answer with the
        // size and a downloadFilePath, and url is that path appended to the host base.
        for (String url : new String[] {"attachment/uploadFile.do", "attachment/upload.do?tempstorage=true"}) {
            JSONObject answer = upload(base + url, "t.txt", CONTENT, "fId", "bos_upload").json();
            assertEquals("success", answer.getString("status"));
            assertEquals(CONTENT.length, answer.getIntValue("size"));
            assertEquals(base + answer.getString("downloadFilePath"), answer.getString("url"));
            assertArrayEquals(CONTENT, get(answer.getString("url")).body);
        }
        // With tempfile.supportmock on, the url names the tempfile.mock store, and the file still
        // downloads from it.
        setting("tempfile.supportmock", "true");
        JSONObject mock = upload(base + "attachment/uploadFile.do", "m.txt", CONTENT).json();
        assertTrue(mock.getString("url").contains("configKey=tempfile.mock&id="), mock.toString());
        assertArrayEquals(CONTENT, get(mock.getString("url")).body);
    }

    @Test
    void mobileUploadFetchesEachFile() throws Exception {
        HttpsServer source = startHttpsSource();
        try {
            // The list is parsed and written out again so it reaches the action as compact JSON;
            // fileSize 12 matches CONTENT, which is 6 bytes for hello and the space plus 3 for
            // each of the two Chinese characters.
            String files = JSON.toJSONString(JSON.parseArray("[{\"downloadUrl\":\"http://localhost:"
                    + source.getAddress().getPort() + "/m.txt\",\"fileName\":\"m.txt\",\"fileExt\":\"txt\","
                    + "\"fileId\":\"f1\",\"fileSize\":12,\"fileTime\":\"t\",\"localId\":\"l1\"}]"));
            JSONObject answer = post("attachment/uploadFile.do?type=mobile", "application/x-www-form-urlencoded",
                    ("files=" + enc(files)).getBytes(StandardCharsets.UTF_8)).json();
            assertEquals("success", answer.getString("status"), answer.toString());
            JSONObject file = answer.getJSONArray("files").getJSONObject(0);
            // localId and fileId come back unchanged from the request entry.
            assertEquals("l1", file.getString("localId"));
            assertEquals("f1", file.getString("fileId"));
            assertArrayEquals(CONTENT, get(file.getString("downloadUrl")).body);

            // Changing m.txt to m leaves an entry without an extension, which the action refuses.
            String noSuffix = files.replace("\"m.txt\"", "\"m\"");
            assertEquals("m文件无后缀名，不支持上传。", post("attachment/uploadFile.do?type=mobile",
                    "application/x-www-form-urlencoded", ("files=" + enc(noSuffix)).getBytes(StandardCharsets.UTF_8))
                    .json().getString("description"));
        } finally {
            // stop(0) closes the source at once, even when an assertion has failed.
            source.stop(0);
        }
    }

    @Test
    void silentUploadStores() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // upload2 writes its JSON answer to the response's output stream, which response(body)
        // routes into body.
        new AttachmentAction().upload2("s.txt", "s", new ByteArrayInputStream(CONTENT), response(body));
        JSONObject answer = JSON.parseObject(body.toString("UTF-8"));
        assertEquals("success", answer.getString("status"));
        assertArrayEquals(CONTENT, get("attachment/download.do?path=" + enc(answer.getString("url"))).body);

        // The buffer is cleared so that the second answer parses on its own.
        body.reset();
        new AttachmentAction().upload2("s", "s", new ByteArrayInputStream(CONTENT), response(body));
        assertEquals("s文件无后缀名，不支持上传。", JSON.parseObject(body.toString("UTF-8")).getString("description"));
    }

    @Test
    void refusals() throws Exception {
        for (String url : new String[] {"attachment/upload.do", "attachment/uploadFile.do"}) {
            // Both upload actions give the same refusals for a missing extension, a * in the name
            // and the exe type.
            assertEquals("noext文件无后缀名，不支持上传。", refusal(url, "noext", CONTENT));
            assertEquals("文件名不能包含下列任何字符：*。", refusal(url, "a*b.txt", CONTENT));
            assertTrue(refusal(url, "run.exe", CONTENT).startsWith("系统不允许上传exe文件类型"));

            setting("maxuploadsize", "1");
            // maxuploadsize is in megabytes: 3 × 512 × 1024 bytes is 1.5 MB, reported as 1.50MB
            // against the 1.00MB limit.
            assertEquals("文件大小1.50MB超过了上传上限1.00MB。", refusal(url, "big.txt", new byte[3 * 512 * 1024]));

            // The denial names bos_upload, the fId that refusal sends, and it is cleared again so
            // it does not block the rate-limit check below.
            setting("permission.denied", "bos_upload/2NJ5SR4NUEJ=");
            assertEquals("无“bos_upload”的“上传”权限，请联系管理员。", refusal(url, "a.txt", CONTENT));
            setting("permission.denied", "");

            // With uploadlimit 1, the third upload in a row gets the per-minute refusal;
            // restoreSettings then runs before the loop repeats with the next URL.
            setting("uploadlimit", "1");
            String last = "";
            for (int i = 0; i < 3; i++) {
                last = upload(base + url, "a.txt", CONTENT, "fId", "bos_upload").text();
            }
            assertEquals("每分钟最多上传1次，请稍后再试。", JSON.parseObject(last).getString("description"));
            restoreSettings();
        }
    }

    private static String refusal(String url, String fileName, byte[] content) throws Exception {
        JSONObject answer = upload(base + url, fileName, content, "fId", "bos_upload").json();
        assertEquals("error", answer.getString("status"));
        return answer.getString("description");
    }

    private static HttpServletResponse response(ByteArrayOutputStream body) {
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // Every method other than getOutputStream returns null from the proxy, so upload2 can rely
        // on the output stream only; a method with a primitive return type would throw on that
        // null.
        return (HttpServletResponse) Proxy.newProxyInstance(UploadJobsTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null);
    }

    /** An https server on this machine with a self-signed certificate that this JVM trusts. */
    private static HttpsServer startHttpsSource() throws Exception {
        // createTempFile only reserves a unique name; the empty file is deleted so that keytool
        // creates a new keystore at that name rather than failing on an empty existing file.
        File keyStoreFile = File.createTempFile("source", ".p12");
        keyStoreFile.delete();
        // keytool from the running JDK makes an RSA key pair with a certificate for localhost,
        // including a SAN entry so host name checks pass, valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "source", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "secret", "-keypass",
                "secret", "-validity", "2").inheritIO().start();
        // keytool must exit with 0 or the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The keystore also serves as the trust store, so the self-signed certificate is trusted.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The default factory makes later HttpsURLConnection calls in this JVM trust the source,
        // and it stays in place for the rest of the run.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system pick a free port, which the test reads back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // Every path gets CONTENT with its exact length, so the mobile upload fetches the same
            // bytes the test later compares.
            exchange.sendResponseHeaders(200, CONTENT.length);
            exchange.getResponseBody().write(CONTENT);
            exchange.close();
        });
        server.start();
        return server;
    }
}
