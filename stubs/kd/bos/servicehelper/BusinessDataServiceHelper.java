/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

import java.util.Map;

/**
 * Whole entities: every field, entry and multi-valued reference is loaded whatever the select
 * list names, and references load when read. Nothing is cached: the "FromCache" forms read the
 * database too.
 */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return OrmEngine.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return OrmEngine.load(entityName, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmEngine.load(entityName, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmEngine.loadById(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] all = OrmEngine.load(entityName, filters, null);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return OrmEngine.loadById(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return OrmEngine.loadById(type.getName(), pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return OrmEngine.loadMap(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> out = new java.util.LinkedHashMap<>();
        for (DynamicObject o : OrmEngine.load(entityName, filters, orderBy)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return OrmEngine.loadMap(pks, entityName);
    }
}
