// Stand-in for the host platform's session signing of links (sign-in is not rebuilt): appends the current user as kdtoken.
package kd.bos.session;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url + (url.contains("?") ? "&" : "?") + "kdtoken=" + RequestContext.get().getUserId();
    }
}
