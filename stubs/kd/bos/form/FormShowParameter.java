/* Stand-in for the platform: the parameters a form was opened with. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private final FormConfig formConfig;

    private final String appId;

    private final Map<String, Object> customParams = new HashMap<>();

    public FormShowParameter(FormConfig formConfig, String appId) {
        this.formConfig = formConfig;
        this.appId = appId;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
