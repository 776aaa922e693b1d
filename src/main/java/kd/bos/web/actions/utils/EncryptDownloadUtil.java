package kd.bos.web.actions.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.common.io.ByteStreams;

import kd.bos.fileservice.FileServiceFactory;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * 加密下载：文件放入带密码的压缩包
 *
 */
public class EncryptDownloadUtil {

    private static ZipParameters encryptParameters(String fileNameInZip) {
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setFileNameInZip(fileNameInZip);
        return parameters;
    }

    public static void encryptDownLoad(HttpServletRequest request, HttpServletResponse response, String path,
            String fileName, String password, InputStream in) throws IOException {
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''"
                + URLEncoder.encode(fileName + ".zip", "UTF-8").replaceAll("\\+", "%20"));
        try (InputStream input = in != null ? in : FileServiceFactory.getAttachmentFileService().getInputStream(path);
                ZipOutputStream zipOut = new ZipOutputStream(response.getOutputStream(), password.toCharArray())) {
            zipOut.putNextEntry(encryptParameters(fileName));
            ByteStreams.copy(input, zipOut);
            zipOut.closeEntry();
        }
    }

    public static String createZipForEncrypt(String fileName, File saveDir, String password, boolean flag)
            throws IOException {
        File zip = new File(saveDir.getParentFile(), saveDir.getName() + "_" + fileName);
        try (ZipFile zipFile = new ZipFile(zip, password.toCharArray())) {
            ZipParameters parameters = encryptParameters(null);
            zipFile.addFiles(Arrays.asList(saveDir.listFiles()), parameters);
        }
        return zip.getPath();
    }
}
