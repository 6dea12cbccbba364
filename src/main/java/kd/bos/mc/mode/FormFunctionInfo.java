/*
 * A mutable bean with a setter for each field and no checks; every field starts null until it is
 * set.
 */
package kd.bos.mc.mode;

import java.util.List;
import java.util.Map;

/** A form's functions as the cluster's service lists them, to pick the one to forbid. */
public class FormFunctionInfo {
    private String formId;
    private String formName;
    private String appName;
    /**
     * Each function is an untyped map of its attributes, read by key; the list is stored and
     * returned without copying, so changes through either side are shared.
     */
    private List<Map<String, Object>> functions;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<Map<String, Object>> getFunctions() {
        return functions;
    }

    public void setFunctions(List<Map<String, Object>> functions) {
        this.functions = functions;
    }
}
