// Stand-in for the host platform's form metadata: the data record form/<fId>.json with its caption.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, "form");
        if (form == null || form.getString("caption") == null) {
            return null;
        }
        return new FormConfig(new LocaleString(form.getString("caption")));
    }
}
