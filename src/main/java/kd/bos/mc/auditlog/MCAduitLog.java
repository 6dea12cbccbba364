/*
 * Audit log of console operations on business objects: each entry names the entity, the
 * operation, the object id and, as JSON, the monitored field values (entry fields "entry.field"
 * as the list of each row's value). As an AbstractLog it saves the audit record save builds
 * (skipped when nothing changed), each at once.
 */
package kd.bos.mc.auditlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MCAduitLog extends AbstractLog {

    private static final String LOG_ENTITY = "mc_audit_log";

    public MCAduitLog() {
        LOGGER = LoggerBuilder.getLogger(MCAduitLog.class);
    }

    @Override
    void saveProcessor() {
        AuditLogInfo info = this.auditLogInfo;
        if (Objects.isNull(info)) {
            return;
        }
        DynamicObject log = newLog(info.getBizobjname(), info.getOpname(), info.getOpdate(), info.getModifybillid(), info.getModifycontent());
        log.set("bizobjnumber", info.getBizobjnumber());
        log.set("modifybillno", info.getModifybillno());
        log.set("modifyfields", info.getModifyfields());
        log.set("contenttag", info.getModifycontentTag());
        log.set("opdesc", info.getOpdesc());
        log.set("operator", info.getUserid());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    @Override
    void flush() {
    }

    /**
     * Logs the deletion of each object (null ones are skipped) with its monitored field values.
     */
    public static void delOp(DynamicObject[] objects, String[] monitorFields) {
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject object : objects) {
            if (Objects.isNull(object)) {
                continue;
            }
            JSONObject content = new JSONObject(true);
            for (String field : monitorFields) {
                content.put(field, valueOf(object, field));
            }
            logs.add(newLog(object.getDataEntityType().getName(), "delete", new Date(), object.getPkValue(), content.toJSONString()));
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject newLog(String bizobjname, String opname, Date opdate, Object billId, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizobjname", bizobjname);
        log.set("opname", opname);
        log.set("opdate", opdate);
        log.set("modifybillid", billId);
        log.set("content", content);
        return log;
    }

    static Object valueOf(DynamicObject object, String field) {
        int dot = field.indexOf('.');
        if (dot < 0) {
            Object value = object.get(field);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        DynamicObjectCollection rows = object.getDynamicObjectCollection(field.substring(0, dot));
        List<Object> values = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                values.add(row.get(field.substring(dot + 1)));
            }
        }
        return values;
    }
}
