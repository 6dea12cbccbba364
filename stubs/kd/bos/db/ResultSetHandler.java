/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
