// Stand-in for the host platform's kinds of file for permission checks.
package kd.bos.service.attachment.extend.permission;

public enum FileTypeEnum {
    ATTACHMENT, TEMPFILE
}
