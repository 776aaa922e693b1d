// Stand-in for the host platform's upload sources.
package kd.bos.service.attachment;

public enum FileSource {
    UPLOAD_BUTTON, Unknown, ATTACHMENT_FIELD, ATTACHMENT_PANEL
}
