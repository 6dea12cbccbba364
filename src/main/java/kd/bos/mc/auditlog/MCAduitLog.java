/*
 * Audit log of console operations on business objects: each entry names the entity, the
 * operation, the object id and, as JSON, the monitored field values (entry fields "entry.field"
 * as the list of each row's value).
 */
package kd.bos.mc.auditlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MCAduitLog {

    private static final String LOG_ENTITY = "mc_audit_log";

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
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("bizobjname", object.getDataEntityType().getName());
            log.set("opname", "delete");
            log.set("opdate", new Date());
            log.set("modifybillid", object.getPkValue());
            log.set("content", content.toJSONString());
            logs.add(log);
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    private static Object valueOf(DynamicObject object, String field) {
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
