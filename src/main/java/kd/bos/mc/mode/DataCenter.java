/*
 * A plain holder filled once through the constructor; it has no setters, but getDataBaseList
 * returns the same list it was given, not a copy.
 */
package kd.bos.mc.mode;

import java.util.List;

/**
 * A tenant's data center with its database instances.
 */
public class DataCenter {
    private long centerId;
    private List<DataBase> dataBaseList;

    public DataCenter(long centerId, List<DataBase> dataBaseList) {
        this.centerId = centerId;
        this.dataBaseList = dataBaseList;
    }

    public long getCenterId() {
        return centerId;
    }

    public List<DataBase> getDataBaseList() {
        return dataBaseList;
    }
}
