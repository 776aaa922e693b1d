// Stand-in for the host platform's decoders: the "base64" handler decodes Base64 text as UTF-8.
package kd.bos.decode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DecodeHandlerFactory {
    public interface DecodeHandler {
        String decode(String text);
    }

    public static DecodeHandler getDecodeHandler(String type) {
        if (!"base64".equals(type)) {
            throw new IllegalArgumentException("unknown decode handler: " + type);
        }
        return text -> new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
