// Stand-in for the host platform's attachment states.
package kd.bos.attachment.manage;

public enum AttachStatus {
    TEMP(0);

    private final int code;

    AttachStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
