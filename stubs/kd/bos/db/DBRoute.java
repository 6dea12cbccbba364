/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.db;

/** A named database route; every route of this stand-in reaches the one configured database. */
public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

}
