// Stand-in for the host platform's preview result keys and values.
package kd.bos.fileservice.enums;

public enum PreviewParams {
    STATUS("status"), RESULT("result"), ERROR("error"), URL("url"), SUCCESS("success"), DESCRIPTION("description"),
    BAD_EXT("badExt"), CHARSET("charset"), NOT_NEED_CHANGE("notNeedChange"), PDF_SUCCESS("pdfSuccess"),
    XLSX_SUCCESS("xlsxSuccess"), SPREADJS_SUCCESS("spreadJsSuccess"), ANSI("GBK"), UNICODE("UTF-16LE"),
    UNICODE_BIG_ENDIAN("UTF-16BE"), UTF_8("UTF-8");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
