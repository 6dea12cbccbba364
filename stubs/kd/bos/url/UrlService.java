/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Attachment URLs: the setting mc.attachment.url (a download address ending in "path=") followed by the encoded path. */
public class UrlService {
    public static final String ATTACHMENT_URL = "mc.attachment.url";

    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) throws UnsupportedEncodingException {
        return System.getProperty(ATTACHMENT_URL, "http://localhost/attachment/download.do?path=")
                + URLEncoder.encode(path, "UTF-8");
    }
}
