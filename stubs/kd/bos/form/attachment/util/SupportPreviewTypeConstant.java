// Stand-in for the host platform's list of types an OnlyOffice server opens.
package kd.bos.form.attachment.util;

public class SupportPreviewTypeConstant {
    public static final String[] onlyOfficeSupportPreview = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt",
        "csv", "rtf", "odt", "ods", "odp"};
}
