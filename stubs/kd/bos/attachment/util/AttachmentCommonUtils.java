// Stand-in for the host platform's JWT helper: HS256 over the given claims with java-jwt.
package kd.bos.attachment.util;

import java.util.Date;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

public class AttachmentCommonUtils {
    public static String generateJWTByMapParameters(Map<String, Object> params, String key, long expiresAt, boolean flag) {
        return JWT.create().withPayload(params).withExpiresAt(new Date(expiresAt)).sign(Algorithm.HMAC256(key));
    }
}
