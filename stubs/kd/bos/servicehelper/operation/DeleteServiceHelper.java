/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.servicehelper.operation;

import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(entityName, filters);
    }
}
