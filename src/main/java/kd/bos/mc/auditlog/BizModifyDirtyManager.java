package kd.bos.mc.auditlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.mc.mode.EntityModifyInfo;

/**
 * Finds what an operation changed on an entity: the monitored fields (all its own fields when
 * none are named; "entry.field" for an entry's field) whose value differs between the baseline
 * and the entity. An add has no values before, a delete none after.
 */
public class BizModifyDirtyManager {

    private BizModifyDirtyManager() {
    }

    public static EntityModifyInfo buildMainEntry(DynamicObject dataEntity, DynamicObject cacheEntity, boolean isDelete,
            boolean isNew, String[] monitorFields) {
        OpenrateTypeEnum type = isDelete ? OpenrateTypeEnum.DEL : isNew ? OpenrateTypeEnum.ADD : OpenrateTypeEnum.EDIT;
        EntityModifyInfo info = new EntityModifyInfo(type.getFlag());
        for (String field : fieldsOf(dataEntity, monitorFields)) {
            Object oldValue = isNew ? null : normal(MCAduitLog.valueOf(cacheEntity, field));
            Object newValue = isDelete ? null : normal(MCAduitLog.valueOf(dataEntity, field));
            if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                info.addFieldModify(field, oldValue, newValue);
            }
        }
        return info;
    }

    /** The bill number of the entity (its billno or number field), or null when it has none. */
    public static String getBillNo(DynamicObject dataEntity) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        for (String field : new String[] {"billno", "number"}) {
            if (type.getProp(field) != null) {
                return dataEntity.getString(field);
            }
        }
        return null;
    }

    private static List<String> fieldsOf(DynamicObject dataEntity, String[] monitorFields) {
        List<String> fields = new ArrayList<>();
        if (monitorFields != null && monitorFields.length > 0) {
            fields.addAll(Arrays.asList(monitorFields));
            return fields;
        }
        for (Prop prop : dataEntity.getDataEntityType().getProps()) {
            if ((prop.kind == Kind.SIMPLE || prop.kind == Kind.REF) && !"id".equals(prop.name)) {
                fields.add(prop.name);
            }
        }
        return fields;
    }

    private static Object normal(Object value) {
        return value instanceof Collection && ((Collection<?>) value).isEmpty() ? null : value;
    }
}
