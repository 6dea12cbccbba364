/*
 * Holds one service-forbidden entry and builds it from either of two sources. From a node's JSON
 * array, fastjson fills the entry fields through the public setters, and transform then stamps
 * every entry with the cluster, tenant and data center given by the caller, replacing any such ids
 * the JSON carried. From a mc_service_forbidden row, every field, the id included, is read from
 * its own property. A row keeps args as one comma-separated text, while an object holds them as a
 * list.
 */
package kd.bos.mc.mode;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * One service-forbidden record as kept in a tenant and data center's ZooKeeper node (a JSON array
 * of these) and in a row of mc_service_forbidden.
 */
public class ServiceForbiddenInfo {
    private long id;
    private long clusterId;
    private long tenantId;
    private long dataCenterId;
    private String appName;
    private String formName;
    private String formId;
    private String entryMethod;
    private String type;
    private String functionName;
    private String key;
    private String methodName;
    /**
     * Starts as an empty list, so a new entry or one whose JSON has no args gives an empty list
     * from getArgs rather than null.
     */
    private List<String> args = new ArrayList<>();
    private Date startDate;
    private Date endDate;
    /**
     * Boxed, so an entry whose JSON leaves enable out keeps null here instead of false.
     */
    private Boolean enable;
    private String notes;

    /** The entries of a node's content, with the cluster, tenant and data center they belong to. */
    public static List<ServiceForbiddenInfo> transform(String content, Tenant tenant, long dataCenterId) {
        // Null or empty content skips parsing and gives an empty, growable list. Otherwise the
        // text must be a JSON array of entry objects, or fastjson throws.
        List<ServiceForbiddenInfo> infos = StringUtils.isEmpty(content) ? new ArrayList<>() : JSON.parseArray(content, ServiceForbiddenInfo.class);
        for (ServiceForbiddenInfo info : infos) {
            // Runs once per parsed entry, so the tenant's cluster must be set whenever content has
            // entries. With empty content the loop never runs, and a tenant with no cluster causes
            // no failure.
            info.clusterId = tenant.getCluster().getLong("id");
            info.tenantId = tenant.getId();
            info.dataCenterId = dataCenterId;
        }
        return infos;
    }

    public static ServiceForbiddenInfo transform(DynamicObject o) {
        ServiceForbiddenInfo info = new ServiceForbiddenInfo();
        info.id = o.getLong("id");
        // The cluster, tenant and datacenter references must all be filled on the row, since their
        // ids are read without a null check.
        info.clusterId = o.getDynamicObject("cluster").getLong("id");
        info.tenantId = o.getDynamicObject("tenant").getLong("id");
        info.dataCenterId = o.getDynamicObject("datacenter").getLong("id");
        info.appName = o.getString("appname");
        info.formName = o.getString("formname");
        info.formId = o.getString("formid");
        info.entryMethod = o.getString("entrymethod");
        info.type = o.getString("type");
        info.functionName = o.getString("funname");
        // The row's column names differ from the field names: funkeyparams goes to key and
        // funmethodnameparams to methodName.
        info.key = o.getString("funkeyparams");
        info.methodName = o.getString("funmethodnameparams");
        String args = o.getString("funargsparams");
        // Splits on commas without trimming, so "a, b" gives "a" and " b", and "a,b," gives just
        // "a" and "b". The copy into an ArrayList makes the list growable, since Arrays.asList has
        // a fixed size.
        info.args = StringUtils.isEmpty(args) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args.split(",")));
        info.startDate = o.getDate("starttime");
        info.endDate = o.getDate("endtime");
        info.enable = o.getBoolean("enable");
        info.notes = o.getString("notes");
        return info;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntryMethod() {
        return entryMethod;
    }

    public void setEntryMethod(String entryMethod) {
        this.entryMethod = entryMethod;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<String> getArgs() {
        return args;
    }

    public void setArgs(List<String> args) {
        this.args = args;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
