/*
 * Lists the database kinds this code can connect to. Each kind has two numeric codes, a default
 * port, a lowercase name and a default instance. From these it derives the JDBC driver class and a
 * connection URL for a list of MCDBAddress nodes. Lookups map a name or code back to a constant
 * and fall back to MYSQL. A static block fills a lookup map and the capability arrays that the
 * boolean capability methods search. getURL also reads the mutable dbSchema field set through
 * setDbSchema, and checkInvalidUrl screens connection strings only for MYSQL.
 */
package kd.bos.mc;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ksql.DbType;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

public enum MCDBType {
    /**
     * Constructor arguments are dbType, ksType, dbPort, dbName and dbInstance in that order; an
     * empty dbInstance gives getURL nothing to fall back to when the caller passes no instance.
     */
    MYSQL(2, 6, 3306, "mysql", ""),
    ORACLE(0, 2, 1521, "oracle", "orcl"),
    POSTGRES(1, 5, 5432, "postgresql", "postgres"),
    DM(3, 11, 5236, "dameng", ""),
    GS(4, 12, 1888, "gauss", ""),
    SQL_SERVER(6, 3, 1433, "sqlserver",""),
    XDB(7, 6, 3306, "xdb",""),
    POSTGRES_SHARED(8, 5, 5432, "postgresql_shared", "public"),
    DERBY(10, 10, 1527, "derby", ""),
    GAUSSDB(14, 5, 5432, "gaussdb", "postgres"),
    KINGBASE(15, 5, 54322,"kingbase", "system"),
    VASTBASE(16, 5, 5432, "vastbase", ""),
    TDSQL(17, 6, 3306, "tdsql", ""),
    GBASE(18, 5, 5432, "gbase", "postgres"),
    TIDB(19, 6, 4000, "tidb", ""),
    YASHANDB(20, 20, 1688, "yashandb", ""),
    OCEAN_BASE_ORACLE(21, 21, 1521, "oceanbase_oracle", ""),
    OCEAN_BASE_MYSQL(22, 22, 3306, "oceanbase_mysql", "");

    /**
     * No two constants share this value, so getByDbType matches at most one.
     */
    private int dbType;
    /**
     * Unlike dbType, this repeats across constants, for example several share 5 or 6, so it cannot
     * identify a single constant.
     */
    private int ksType;
    private int dbPort;
    /**
     * Lowercase key that getByDbName compares case-insensitively.
     */
    private String dbName;
    private String dbInstance;
    /**
     * The constructor does not set this, so it stays null until setDbSchema is called. Each enum
     * constant is one shared instance, so a value set here is seen by every later getURL call on
     * that constant anywhere in the JVM.
     */
    private String dbSchema;
    private static Map<MCDBType, Tuple<Integer, String>> DB_TYPES;

    // 需要输入业务库(实例)名，业务库固定
    private static final MCDBType[] NEED_INSTANCE_TYPES;

    // 支持创建技术库和业务库的数据库
    public static final MCDBType[] SUPPORTED_CREATE_TYPES;

    // 支持集群（多节点）的数据库
    public static final MCDBType[] SUPPORTED_CLUSTER;

    // 支持校验存储过程的数据库
    public static final MCDBType[] SUPPORTED_CHECK_PROCEDURES;

    //不支持校验写库地址（仅校验连通性）的类型
    public static final MCDBType[] UNSUPPORTED_CHECK_WRITEABLE;

    // MySQL不支持的参数
    private static final String[] MYSQL_BLACK_LIST = {"allowLoadLocalInFile"};

    static {
        // Enum constants are fully constructed before this block runs, which is why entries can
        // read fields such as XDB.dbType. Four kinds use their own dbType and upper-cased dbName;
        // the rest use a number and its DbType.getName name. All 18 constants get an entry.
        Map<MCDBType, Tuple<Integer, String>> builder = new HashMap<>(18);
        builder.put(MYSQL, new Tuple<>(6, DbType.getName(6)));
        builder.put(ORACLE, new Tuple<>(2, DbType.getName(2)));
        builder.put(POSTGRES, new Tuple<>(5, DbType.getName(5)));
        builder.put(DM, new Tuple<>(11, DbType.getName(11)));
        builder.put(GS, new Tuple<>(12, DbType.getName(12)));
        builder.put(SQL_SERVER, new Tuple<>(3, DbType.getName(3)));
        builder.put(XDB, new Tuple<>(XDB.dbType, XDB.dbName.toUpperCase()));
        builder.put(POSTGRES_SHARED, new Tuple<>(POSTGRES_SHARED.dbType, POSTGRES_SHARED.dbName.toUpperCase()));
        builder.put(DERBY, new Tuple<>(10, DbType.getName(10)));
        builder.put(GAUSSDB, new Tuple<>(14, DbType.getName(14)));
        builder.put(KINGBASE, new Tuple<>(15, DbType.getName(15)));
        builder.put(VASTBASE, new Tuple<>(16, DbType.getName(16)));
        builder.put(TDSQL, new Tuple<>(17, DbType.getName(17)));
        builder.put(GBASE, new Tuple<>(18, DbType.getName(18)));
        builder.put(TIDB, new Tuple<>(19, DbType.getName(19)));
        builder.put(YASHANDB, new Tuple<>(20, DbType.getName(20)));
        builder.put(OCEAN_BASE_ORACLE, new Tuple<>(OCEAN_BASE_ORACLE.dbType, OCEAN_BASE_ORACLE.dbName.toUpperCase()));
        builder.put(OCEAN_BASE_MYSQL, new Tuple<>(OCEAN_BASE_MYSQL.dbType, OCEAN_BASE_MYSQL.dbName.toUpperCase()));
        DB_TYPES = Collections.unmodifiableMap(builder);

        NEED_INSTANCE_TYPES = new MCDBType[]{
                ORACLE, POSTGRES, POSTGRES_SHARED, SQL_SERVER, XDB, GAUSSDB, KINGBASE, DERBY, VASTBASE, GBASE
        };

        SUPPORTED_CREATE_TYPES = new MCDBType[]{POSTGRES, MYSQL};

        SUPPORTED_CLUSTER = new MCDBType[]{
                ORACLE, POSTGRES, DM, TDSQL, GAUSSDB, OCEAN_BASE_ORACLE,YASHANDB
        };

        SUPPORTED_CHECK_PROCEDURES = new MCDBType[]{POSTGRES, MYSQL};
        UNSUPPORTED_CHECK_WRITEABLE = new MCDBType[]{YASHANDB,OCEAN_BASE_ORACLE};
    }

    MCDBType(int dbType, int ksType, int dbPort, String dbName, String dbInstance) {
        this.dbType = dbType;
        this.ksType = ksType;
        this.dbPort = dbPort;
        this.dbName = dbName;
        this.dbInstance = dbInstance;
    }

    public int getDbType() {
        return dbType;
    }

    public int getKsType() {
        return ksType;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbInstance() {
        return dbInstance;
    }

    /**
     * Changes the shared constant: in getURL, ORACLE uses this value as SERVICE_NAME and
     * POSTGRES_SHARED uses it as the database path segment.
     */
    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    public static MCDBType getByDbName(String dbName) {
        for (MCDBType value : values()) {
            // Case-insensitive, so Oracle and ORACLE both match; an unknown name silently yields
            // MYSQL, and a null name throws NullPointerException.
            if (dbName.equalsIgnoreCase(value.dbName)) {
                return value;
            }
        }

        // 默认返回MYSQL
        return MYSQL;
    }

    public static MCDBType getByDbType(int dbType) {
        for (MCDBType value : values()) {
            // Unknown codes also fall back to MYSQL instead of failing.
            if (dbType == value.dbType) {
                return value;
            }
        }

        // 默认返回MYSQL
        return MYSQL;
    }

    public static MCDBType getByDbType(String type, int type4Login) {
        // A non-empty name takes precedence and the numeric code is used only when the name is
        // empty; either path can end at the MYSQL fallback.
        if (StringUtils.isEmpty(type)) {
            return MCDBType.getByDbType(type4Login);
        }
        return MCDBType.getByDbName(type);
    }

    public static Tuple<Integer, String> getDbType(MCDBType mcdbType) {
        Tuple<Integer, String> tuple = DB_TYPES.get(mcdbType);
        // Since the map covers every constant, only a null argument misses.
        if (null == tuple) {
            throw new RuntimeException("not support dbType");
        }
        return tuple;
    }

    public boolean mustInputInstance() {
        // Linear search of the static array; the capability methods below work the same way on
        // their own arrays.
        return ArrayUtils.contains(NEED_INSTANCE_TYPES, this);
    }

    public boolean isSupportedCluster() {
        return ArrayUtils.contains(SUPPORTED_CLUSTER, this);
    }

    public boolean isSupportedCreate() {
        return ArrayUtils.contains(SUPPORTED_CREATE_TYPES, this);
    }

    public boolean isSupportedCheckProcedures() {
        return ArrayUtils.contains(SUPPORTED_CHECK_PROCEDURES, this);
    }

    public boolean isUnSupportedCheckWriteable() {
        return ArrayUtils.contains(UNSUPPORTED_CHECK_WRITEABLE, this);
    }

    public String getDriver() {
        // Several kinds share one driver class; a constant without a case here reaches the
        // exception below.
        switch (this) {
            case ORACLE:
                return "oracle.jdbc.driver.OracleDriver";
            case POSTGRES:
            case POSTGRES_SHARED:
            case GS:
            case KINGBASE:
            case VASTBASE:
                return "org.postgresql.Driver";
            case GBASE:
                return "org.gbase.Driver";
            case SQL_SERVER:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case XDB:
                return "xdb.jdbc.driver.Driver";
            case DM:
                return "dm.jdbc.driver.DmDriver";
            case GAUSSDB:
                return "com.huawei.opengauss.jdbc.Driver";
            case DERBY:
                return "org.apache.derby.jdbc.ClientDriver";
            case TDSQL:
                return "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
            case MYSQL:
            case TIDB:
                return "com.mysql.cj.jdbc.Driver";
            case YASHANDB:
                return "com.yashandb.jdbc.Driver";
            case OCEAN_BASE_ORACLE:
            case OCEAN_BASE_MYSQL:
                return "com.alipay.oceanbase.jdbc.Driver";
        }

        throw new RuntimeException("Unknown db type: " + getDbName());
    }

    public String getURL(List<MCDBAddress> addresses, String instance) {
        // Built from the distinct, sorted host:port list and used by every case except ORACLE,
        // which reads the addresses directly.
        String urls = MCAddress.toString(addresses);
        // A caller-supplied instance wins; otherwise the constant's default is used, e.g. POSTGRES
        // with no instance connects to postgres.
        if (StringUtils.isEmpty(instance)) {
            instance = dbInstance;
        }
        switch (this) {
            case ORACLE:
                // A non-empty jdbc_oracle_description system property replaces the whole
                // descriptor, so addresses and dbSchema are ignored.
                String desc = System.getProperty("jdbc_oracle_description");
                if (StringUtils.isNotEmpty(desc)) {
                    return "jdbc:oracle:thin:@" + desc;
                }

                // 使用oracle服务名连接，采用JDBC-URL格式的连接信息
                if (addresses.size() > 1) {
                    // For several nodes, one ADDRESS entry per node is appended in the list's own
                    // order, neither sorted nor de-duplicated, along with failover settings;
                    // dbSchema, not instance, fills SERVICE_NAME.
                    StringBuilder rs = new StringBuilder("jdbc:oracle:thin:@(DESCRIPTION=(ENABLE=BROKEN)(LOAD_BALANCE=off)(FAILOVER=on)");
                    for (MCDBAddress address : addresses) {
                        rs.append(String.format("(ADDRESS=(PROTOCOL=TCP)(HOST=%s)(PORT=%s))", address.getHost(), address.getPort()));
                    }
                    rs.append(String.format("(CONNECT_DATA=(SERVICE_NAME=%s)", dbSchema));
                    rs.append("(FAILOVER_MODE=(TYPE=select)(METHOD=basic))");
                    rs.append("(server=dedicated)");
                    rs.append(')'); // connect_data
                    // Closes the DESCRIPTION group that was opened first.
                    rs.append(')');
                    return rs.toString();
                }

                // A single node uses the plain descriptor; an empty list throws
                // IndexOutOfBoundsException here.
                MCDBAddress address = addresses.get(0);
                return "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + address.getHost()
                        + ")(PORT=" + address.getPort() + "))(CONNECT_DATA=(SERVICE_NAME=" + dbSchema + ")))";
            case POSTGRES:
            case GS:
            case KINGBASE:
            case VASTBASE:
                return "jdbc:postgresql://" + urls + "/" + instance;
            case POSTGRES_SHARED:
                // Here dbSchema is the database in the path and instance becomes currentSchema,
                // which defaults to public.
                return "jdbc:postgresql://" + urls + "/" + dbSchema + "?currentSchema=" + instance;
            case GBASE:
                return "jdbc:gbase://" + urls + "/" + instance;
            case SQL_SERVER:
                return "jdbc:sqlserver://" + urls + ";DatabaseName=" + instance;
            case XDB:
                // The same fixed driver options are appended to every URL of this kind.
                return "jdbc:xdb:replication://" + urls + "/" + instance
                        + "?serverTimezone=UTC&useSSL=false&useCursorFetch=true&useServerPrepStmts=true&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
            case DM:
                // 达梦中不支持分隔符分隔的多个地址，需转换为双活参数dmrw
                if (addresses.size() > 1) {
                    return "jdbc:dm://dmrw?dmrw=(" + urls + ")&rwSeparate=0&rwPercent=0&login_mode=1";
                }

                // With no instance and an empty default, the URL carries no schema parameter.
                if (StringUtils.isEmpty(instance)) {
                    return "jdbc:dm://" + urls;
                }

                return "jdbc:dm://" + urls + "?schema=" + instance + "&compatibleMode=oracle";
            case GAUSSDB:
                return "jdbc:opengauss://" + urls + "/" + instance;
            case DERBY:
                return "jdbc:derby://" + urls + "/" + instance;
            case TDSQL:
                // Several nodes switch to the loadbalance form, while one node uses the plain
                // form.
                if (addresses.size() > 1) {
                    return "jdbc:tdsql-mysql:loadbalance://" + urls + "/" + instance;
                }

                return "jdbc:tdsql-mysql://" + urls + "/" + instance;
            case MYSQL:
            case TIDB:
                return "jdbc:mysql://" + urls + "/" + instance;
            case YASHANDB:
                if (addresses.size() > 1) {
                    // Several nodes use the primary form with a fixed database path and pool
                    // timeout, so instance is ignored.
                    return "jdbc:yasdb:primary://" + urls + "/yashan?poolTimeout=180";
                }

                return "jdbc:yasdb://" + urls + "/" + instance;
            case OCEAN_BASE_ORACLE:
            case OCEAN_BASE_MYSQL:
                return "jdbc:oceanbase://" + urls + "/" + instance;
        }

        // Reached only by a constant that has no returning case above.
        throw new RuntimeException("Unknown db type: " + getDbName());
    }

    public void checkInvalidUrl(String url) throws Exception {
        // Only MYSQL is screened; every other constant returns without any check.
        if (this == MYSQL) {
            // Any question mark rejects the URL outright, so no query parameters can be passed
            // through it.
            if (url.contains("?")) {
                // 连接串存在参数注入风险
                throw new Exception(ResManager.loadKDString(
                        "连接串存在参数注入风险",
                        "MCDBType_0", "bos-mc-core"));
            }

            for (String s : MYSQL_BLACK_LIST) {
                // The match is a case-insensitive substring, so the listed parameter is rejected
                // in any casing and position, and the message names it.
                if (url.toLowerCase().contains(s.toLowerCase())) {
                    throw new Exception(String.format(ResManager.loadKDString(
                            "存在不可用的MySQL驱动参数：%s",
                            "MCDBType_1", "bos-mc-core"), s));
                }
            }
        }
    }
}
