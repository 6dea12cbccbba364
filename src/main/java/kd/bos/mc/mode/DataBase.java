package kd.bos.mc.mode;

import java.util.List;

/**
 * One database instance of a data center: the data source (database connection) it lives on,
 * its display name, the instance name on that server and the database keys (routes) it serves.
 * The status check and the creation jobs record here whether it exists, its status code and
 * whether the check is done.
 */
public class DataBase {
    /** id of the database connection (mc_dbconnection_entity) the instance lives on */
    private long dbId;
    private String dbName;
    private String dbinstance;
    /** database keys served by the instance, such as sys or log */
    private List<String> ids;
    private boolean exist;
    private String status;
    private boolean finished;

    public DataBase(long dbId, String dbName, String dbinstance, List<String> ids) {
        this.dbId = dbId;
        this.dbName = dbName;
        this.dbinstance = dbinstance;
        this.ids = ids;
    }

    public long getDbId() {
        return dbId;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbinstance() {
        return dbinstance;
    }

    public List<String> getIds() {
        return ids;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
