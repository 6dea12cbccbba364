/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmEngine;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Inserts new entities (giving them ids) and updates stored ones; returns them. */
    public static Object[] save(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject... dataEntities) {
        OrmEngine.save(dataEntities);
    }
}
