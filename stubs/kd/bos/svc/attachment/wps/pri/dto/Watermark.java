// Stand-in for the host platform's WPS watermark settings: its text.
package kd.bos.svc.attachment.wps.pri.dto;

public class Watermark {
    private final String text;

    public Watermark(String text) {
        this.text = text;
    }
}
