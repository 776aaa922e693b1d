// Stand-in for the host platform's kinds of form attachment.
package kd.bos.mservice.attachment;

public enum AttachmentType {
    ATTACHMENT_PANEL("0"), ATTACHMENT_FIELD("1");

    private final String value;

    AttachmentType(String value) {
        this.value = value;
    }

    public static AttachmentType getTypeByValue(String value) {
        for (AttachmentType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
