/*
 * Download hook that replaces the body written to the response with the bytes of a localized text,
 * whatever stream is passed in. A private helper applies a byte-shifting transform to a stream.
 */
package kd.bos.web.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.attachment.FilePathService;

public class TestBatchDownloadExtService extends FilePathService {
	private static final String BOS_ATTACHMENT = "bos-attachment";
	@Override
	public InputStream beforeWriteToResponse(String originalPath, InputStream in, String userAgent) {
		try {
			String text = ResManager.loadKDString("被加密了", "TestBatchDownloadExtService_0", "bos-attachment");
			return new ByteArrayInputStream(text.getBytes());
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * 对字节进行简单加密（每个字节加1）
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	private InputStream encrypt(InputStream inputStream) throws Exception {
		// Reads the stream in 1024-byte chunks and adds 1 to each byte (0x41 becomes 0x42; 0x7F
		// wraps to 0x80). It then closes the input and returns the whole result from memory.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			for (int i = 0; i < bytesRead; i ++) {
				buffer[i] = (byte) (buffer[i] + 1);
			}
			outputStream.write(buffer, 0, bytesRead);
		}
		inputStream.close();
		return new ByteArrayInputStream(outputStream.toByteArray());
	}
	
}
