// Stand-in for the host platform's multipart parser: the uploaded file part and its form fields.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import com.google.common.io.ByteStreams;

import kd.bos.service.attachment.FileItemExt;

/**
 * Buffers the first part with a filename into a FileItemExt tagged from request parameters; no
 * such part throws IOException.
 */
public class FileItemParser {
    public static FileItem parseHttpRequest(HttpServletRequest request) throws IOException {
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    continue;
                }
                byte[] data;
                try (InputStream in = part.getInputStream()) {
                    data = ByteStreams.toByteArray(in);
                }
                FileItemExt item = new FileItemExt(part.getSubmittedFileName(), null, new ByteArrayInputStream(data));
                item.setAppId(request.getParameter("appId"));
                item.setFId(request.getParameter("fId"));
                item.setPageId(request.getParameter("pageId"));
                item.setKey(request.getParameter("key"));
                item.setType(request.getParameter("type"));
                return item;
            }
        } catch (ServletException e) {
            throw new IOException(e);
        }
        throw new IOException("no file part in the request");
    }
}
