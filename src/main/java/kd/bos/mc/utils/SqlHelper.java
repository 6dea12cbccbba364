/*
 * Holds one database server's settings (type, addresses, credentials, schema and extra JSON
 * params) and uses them to open JDBC connections, check whether databases and tables exist, run
 * statements and queries, create databases, and feed script files to the mysql, psql or pg_restore
 * command-line tools. The constructors normalize the inputs once: the type becomes an MCDBType,
 * the password is decoded, the username may be rebuilt from params, and the script suffix is
 * picked. Connections are cached per thread in POOLS, keyed by a hash of their properties. Errors
 * from existence checks are collected per instance for getErrorMessage. Static helpers find the
 * script and tool directories, and back up and then truncate tables through the platform DB route.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.MCFile;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class SqlHelper {

    /**
     * The raw type as given, either an Integer code or a database name String; handleType resolves
     * it into mcdbType.
     */
    private Object type;

    private String username;

    /**
     * Holds the password after Encrypters.decode; it is used for JDBC and handed to child
     * processes through environment variables.
     */
    private String psd;

    private MCDBType mcdbType;

    private String schema;

    private List<MCDBAddress> addresses;

    /**
     * Stays an empty object when the params string is empty or cannot be parsed, so getUsername
     * can still read from it.
     */
    private JSONObject params = new JSONObject();

    /**
     * "dump" for Postgres and "sql" for every other type; getSqlFiles only matches files that end
     * with this suffix.
     */
    private String fileSuffix;

    /**
     * Keyed by instance name. The empty key holds messages from calls made without an instance and
     * is the fallback in getErrorMessage.
     */
    private Map<String, String> errorMessages = new HashMap<>(32);

    /**
     * getUsername replaces the placeholders; for example, user "app", tenant "t1" and cluster "c1"
     * give "app@t1#c1".
     */
    private static final String OCEAN_BASE_USERNAME_FORMAT =
            "${username}@${tenant}#${cluster}";
    /**
     * Passed as the string "3000" for the connectTimeout, socketTimeout and initialTimeout driver
     * properties, but only on newly opened connections.
     */
    private static final int TIMEOUT_DEFAULT = 3000;
    private static final String FILE_SUFFIX_DEFAULT = "sql";
    private static final String FILE_SUFFIX_DUMP = "dump";
    private static final Logger LOGGER = LoggerBuilder.getLogger(SqlHelper.class);

    /**
     * Maps a database key to a probe table; if that table exists, the key's scripts are taken as
     * already applied. For keys not listed here, tbExists uses no probe table.
     */
    private static final Map<String, String> TABLES = new HashMap<>();

    /** Each thread's connections, cached by the hash of their connection properties */
    private static final ThreadLocal<Map<Integer, Connection>> POOLS = ThreadLocal.withInitial(HashMap::new);

    static {
        TABLES.put("sys", "t_org_org");
        TABLES.put("log", "t_log_appsetting");
        TABLES.put("wfs", "t_wf_task");
        TABLES.put("sys.meta", "t_bas_version");
    }

    private SqlHelper() {
    }

    /**
     * Reads the fields of a stored connection record; the password field must be in encoded form
     * because handlePsd decodes it.
     */
    public SqlHelper(DynamicObject conn) {
        this(
                conn.get("dbtype"),
                MCDBAddress.convert(conn),
                conn.getString("username"),
                conn.getString("password"),
                conn.getString("instancename"),
                conn.getString("params")
        );
    }

    public SqlHelper(Object type, List<MCDBAddress> addresses, String username, String psd, String schema) {
        this(type, addresses, username, psd, schema, StringUtils.getEmpty());
    }

    /**
     * Order matters: handleType runs first because the username and file suffix depend on
     * mcdbType, and handleParams runs before handleUsername because the OceanBase Oracle username
     * is built from params.
     */
    public SqlHelper(Object type, List<MCDBAddress> addresses, String username, String psd, String schema, String params) {
        this.addresses = addresses;
        handleType(type);
        handleParams(params);
        handleUsername(username);
        handlePsd(psd);
        handleFileSuffix();
        this.schema = schema;
    }

    private void handleType(Object type) {
        this.type = type;
        // An Integer is looked up as a type code; any other value is cast to String and looked up
        // by name, so a non-String, non-Integer type throws ClassCastException.
        if (type instanceof Integer) {
            this.mcdbType = MCDBType.getByDbType((int) type);
        } else {
            this.mcdbType = MCDBType.getByDbName((String) type);
        }
    }

    private void handleParams(String params) {
        if (StringUtils.isEmpty(params)) {
            return;
        }
        // A parse failure is only logged, and params keeps its empty default.
        try {
            this.params = JSONObject.parseObject(params);
        } catch (Exception exception) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exception));
        }
    }

    private void handleUsername(String username) {
        this.username = getUsername(this.mcdbType, username, this.params);
    }

    private void handlePsd(String psd) {
        this.psd = Encrypters.decode(psd);
    }

    private void handleFileSuffix() {
        if (MCDBType.POSTGRES == this.mcdbType) {
            this.fileSuffix = FILE_SUFFIX_DUMP;
        } else {
            this.fileSuffix = FILE_SUFFIX_DEFAULT;
        }
    }

    public Object getType() {
        return type;
    }

    public MCDBType getMcdbType() {
        return mcdbType;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The lookup falls back from the instance's own messages, to messages stored under the empty
     * key, to a localized default that points to the service logs.
     */
    public String getErrorMessage(String instance) {
        String msg = this.errorMessages.get(instance);
        if (StringUtils.isEmpty(msg)) {
            msg = this.errorMessages.get(StringUtils.getEmpty());
        }
        if (StringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("暂无异常报告输出，请查看服务日志。", "SqlHelper_0", "bos-mc-core");
        }
        return msg;
    }

    /**
     * Appends msg as a new line. Because splitting an empty string gives one empty element, a
     * first message "timeout" is stored as "\ntimeout".
     */
    private void addErrorMessage(String instance, String msg) {
        String ori = this.errorMessages.get(instance);
        if (StringUtils.isEmpty(ori)) {
            ori = StringUtils.getEmpty();
        }
        String[] errs = ori.split("\n");
        List<String> list = Arrays.stream(errs).collect(Collectors.toList());
        list.add(msg);
        this.errorMessages.put(instance, String.join("\n", list));
    }

    /**
     * When the type cannot check writeability, the URL is built from every address. Otherwise only
     * the address marked by setWriteable is used.
     */
    public String getWriteableJdbcUrls(String instance) {
        if (this.mcdbType.isUnSupportedCheckWriteable()) {
            return getURL(addresses, instance);
        }
        MCDBAddress address = MCDBAddress.getWriteable(addresses);
        return getURL(Collections.singletonList(address), instance);
    }

    /**
     * The type constant is shared, so this helper's schema is set on it and read back by its
     * getURL under the constant's lock, where no other helper's schema can come between.
     */
    private String getURL(List<MCDBAddress> addresses, String instance) {
        synchronized (this.mcdbType) {
            if (StringUtils.isNotEmpty(this.schema)) {
                this.mcdbType.setDbSchema(this.schema);
            }
            return this.mcdbType.getURL(addresses, instance);
        }
    }

    public boolean dbExists(String instance) {
        // A cheap socket check runs first, so unreachable hosts fail fast without trying a JDBC
        // connection.
        boolean available = this.addresses.stream().anyMatch(MCDBAddress::isValidSocket);
        if (!available) {
            addErrorMessage(instance, "Connect timeout.");
            return false;
        }
        // Opening the connection is the whole test. Try-with-resources closes it, which also
        // closes the copy cached in POOLS, so the next getConnection on this thread opens a new
        // one.
        try (Connection ignored = getConnection(instance)) {
        } catch (Exception exception) {
            // Unlike addErrorMessage, this replaces any messages already stored for the instance.
            this.errorMessages.put(instance, exception.getMessage());
            LOGGER.info(ResManager.loadKDString("测试连接抛出异常：{}", "SqlHelper_1", "bos-mc-core"),
                    exception.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Keys that have a probe table are checked directly. Other keys fall back to mysqlTbExists on
     * MySQL, and return true for every other type.
     */
    public boolean tbExists(String instance, String dbKey) {
        String table = TABLES.get(dbKey);
        if (StringUtils.isEmpty(table)) {
            if (this.mcdbType == MCDBType.MYSQL) {
                return mysqlTbExists(instance);
            }
            return true;
        }

        return tbExists0(instance, table);
    }

    public boolean tbExists0(String instance, String table) {

        // The condition "1 <> 1" returns no rows, so the statement succeeds only if the table and
        // its fid column exist; any exception gives false.
        String sql = String.format("select fid from %s where 1 <> 1", table);

        try (Connection connection = getConnection(instance);
             PreparedStatement ps = connection.prepareStatement(sql)) {
            boolean execute = ps.execute();
            LOGGER.info("Table {} exist, update result: {}", table, execute);
            return true;
        } catch (Exception exception) {
            addErrorMessage(instance, exception.getMessage());
            String message = ExceptionUtils.getExceptionStackTraceMessage(exception);
            // Stack traces that mention the table name or "exist" are treated as the expected
            // missing-table case and are not logged as errors, but the message is still recorded.
            if (!message.contains(table) && !message.contains("exist")) {
                LOGGER.error(message);
            }
        }

        return false;
    }

    /**
     * Returns true when the connected database has any table. Otherwise it returns whether any
     * stored routine exists in the schema named by instance. Any exception gives false.
     */
    private boolean mysqlTbExists(String instance) {
        boolean rs = false;
        String sql = "show tables";
        try (Connection connection = getConnection(instance)) {
            PreparedStatement showTables = connection.prepareStatement(sql);
            try (ResultSet tables = showTables.executeQuery()) {
                if (tables.next()) {
                    return true;
                } else {
                    sql = "select routine_name from information_schema.routines where " +
                            "routine_schema= ?";
                    PreparedStatement routinesStatement = connection.prepareStatement(sql);
                    try {
                        routinesStatement.setString(1, instance);
                        try (ResultSet routines = routinesStatement.executeQuery()) {
                            rs = routines.next();
                        }
                    } finally {
                        routinesStatement.close();
                    }
                }
            } finally {
                showTables.close();
            }
        } catch (Exception exception) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exception));
            return false;
        }
        return rs;
    }

    /**
     * Marks only the first address that passes the write probe and then stops. Flags set earlier
     * are not cleared, and if no address passes, none is marked.
     */
    public void setWriteable() {
        if (this.addresses.isEmpty()) {
            return;
        }
        for (MCDBAddress address : this.addresses) {
            if (isWriteable(address)) {
                address.setWriteable(true);
                return;
            }
        }
    }

    private boolean isWriteable(MCDBAddress address) {
        try {
            // Writeability is proven by creating and dropping a scratch table on that single
            // address with no instance. Any failure counts as not writeable, including when
            // T_MC_TEST already exists.
            exeSql(Collections.singletonList(address), StringUtils.getEmpty(), st -> {
                st.execute("CREATE TABLE T_MC_TEST (FID BIGINT NOT NULL);");
                st.execute("DROP TABLE T_MC_TEST;");
            });
        } catch (Exception exception) {
            LOGGER.error(String.format("Address[%s] checking writable throws error: %s",
                    address.toString(), exception.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Each row becomes a map from column name to value. Values are read by name, so columns that
     * share a name end up as a single map entry.
     */
    public List<Map<String, Object>> query(String instance, String sql) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        exeSql(instance, st -> {
            ResultSet rs = st.executeQuery(sql);
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (rs.next()) {
                Map<String, Object> data = new HashMap<>(columnCount);
                for (int i = 1; i < columnCount + 1; i++) {
                    String columnName = metaData.getColumnName(i);
                    data.put(columnName, rs.getObject(columnName));
                }
                list.add(data);
            }
        });
        return list;
    }

    public void exeSql(String sql) throws Exception {
        // Runs against the empty instance, which is the server-level connection used for
        // statements that need no database.
        exeSql(StringUtils.getEmpty(), st -> st.executeUpdate(sql));
    }

    public void exeSql(String instance, String sql) throws Exception {
        try {
            exeSql(instance, st -> st.executeUpdate(sql));
        } catch (Exception exception) {
            // Logs the failing statement text, then rethrows the same exception.
            LOGGER.info(String.format("Source sql: %s", sql));
            throw exception;
        }
    }

    void exeSql(String instance, DbExecHelper.DbExecSqlHandler handler) throws Exception {
        exeSql(this.addresses, instance, handler);
    }

    private void exeSql(List<MCDBAddress> addresses, String instance,
                        DbExecHelper.DbExecSqlHandler handler) throws Exception {
        // The connection comes from the per-thread cache, but it is closed when the handler
        // finishes.
        try (Connection connection = getConnection(addresses, instance)) {
            try (Statement st = connection.createStatement()) {
                handler.handle(st);
            }
        }
    }

    void exeSql4CreateDb(String instance) throws Exception {
        // setWriteable must run first so that MCDBAddress.getWriteable can find a marked address.
        setWriteable();
        List<MCDBAddress> addresses = Collections.singletonList(
                MCDBAddress.getWriteable(this.addresses));
        // On Postgres the name is left unquoted; every other type wraps it in backticks.
        String sql = MCDBType.POSTGRES == this.mcdbType ?
                String.format("create database %s", instance) :
                String.format("create database `%s`", instance);
        exeSql(addresses, StringUtils.getEmpty(), st -> st.executeUpdate(sql));
        LOGGER.info("Executed database creation.");
    }

    void exeSqlFile(String instance, String filePath) throws Exception {
        // Host names, the username, the password and the instance are checked before any of them
        // are placed into a command line.
        checkCurrentCommands(instance);
        setWriteable();
        String[] commands;
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        commands = isWindows ?
                exeSqlFile4Windows(instance, filePath) :
                exeSqlFile4Linux(instance, filePath);
        ProcessHelper processHelper = new ProcessHelper(commands);
        // Both variables are set whatever the type, so psql, pg_restore and mysql read the
        // password from the environment and it never appears in the arguments.
        processHelper.setEnv("PGPASSWORD", this.psd);
        processHelper.setEnv("MYSQL_PWD", this.psd);
        // Masks every occurrence of the password in the logged command.
        String commandLog = String.join(" ", commands).replace(this.psd, "******");
        processHelper.setCommandLog(commandLog);
        if (processHelper.execute()) {
            return;
        }
        String message = processHelper.getMessage();
        // For non-Postgres types a failed run throws the process output. For Postgres, failure
        // only throws if some output line contains "error" without "already exists".
        if (MCDBType.POSTGRES != this.mcdbType) {
            throw new Exception(message);
        }
        if (StringUtils.isEmpty(message)) {
            return;
        }
        String[] logs = message.split("\n");
        List<String> errs = new ArrayList<>(logs.length);
        for (String log : logs) {
            log = log.toLowerCase();
            // For example, "ERROR: relation t already exists" is ignored, while "ERROR: syntax
            // error" is kept in lower case.
            if (log.contains("error") && !log.contains("already exists")) {
                errs.add(log);
            }
        }
        if (errs.isEmpty()) {
            return;
        }
        throw new Exception(String.join("\n", errs));
    }

    private String[] exeSqlFile4Windows(String instance, String filePath) throws Exception {
        MCDBAddress address = MCDBAddress.getWriteable(this.addresses);
        String host = address.getHost();
        int port = address.getPort();
        // cmd treats parentheses specially, so the caret escapes them in the tool path.
        String toolPath = getToolDir().replace("(", "^(").replace(")", "^)");
        if (this.mcdbType == MCDBType.MYSQL) {
            // cmd's "<" redirection feeds the file into mysql. Only MySQL is handled on Windows;
            // every other type throws below.
            return new String[]{
                    "cmd",
                    "/c",
                    toolPath + "mysql",
                    "-h" + host,
                    "-u" + this.username,
                    "-P" + port,
                    "--default-character-set=utf8",
                    instance,
                    "<",
                    filePath
            };
        }
        throw new Exception(String.format(ResManager.loadKDString("暂不支持在Windows环境下进行[%s]建库操作。", "SqlHelper_2", "bos-mc-core"), this.mcdbType.toString()));
    }

    private String[] exeSqlFile4Linux(String instance, String filePath) throws Exception {
        MCDBAddress address = MCDBAddress.getWriteable(this.addresses);
        String host = address.getHost();
        int port = address.getPort();
        String toolsPath = CommonUtils.getDirPath(getToolDir());
        String[] shells;
        switch (this.mcdbType) {
            case MYSQL:
                // bash -c receives "bash" as $0 and then host, instance, user, port, file and
                // tools directory as $1 to $6. The script therefore reads these values as
                // variables and never splices them into its own text, and it runs source on the
                // file through a here-document.
                shells = new String[]{"/bin/bash", "-c", "DB_HOST=\"$1\"\n" +
                        "DB_NAME=\"$2\"\n" +
                        "DB_USER=\"$3\"\n" +
                        "DB_PORT=\"$4\"\n" +
                        "SQL_FILE=\"$5\"\n" +
                        "\"$6\"mysql -u\"$DB_USER\" -P\"$DB_PORT\" -h \"$DB_HOST\" " +
                        "--default-character-set=utf8 \"$DB_NAME\" <<EOF \n"
                        + "source $SQL_FILE;\n" +
                        "EOF\n" +
                        "exit; \n",
                        "bash", host, instance, this.username,
                        String.valueOf(port), filePath, toolsPath};
                break;
            case POSTGRES:
                // The default for Postgres is pg_restore, which drops objects before recreating
                // them (-c --if-exists) and ignores ownership.
                shells = new String[]{
                        toolsPath + "pg_restore", "--no-owner", "-c", "--if-exists",
                        "--no-data-for-failed-tables",
                        "--role", this.username, "-h", host,
                        "-p", String.valueOf(port),
                        "-U", this.username, "-d", instance, "-v", filePath
                };
                // The check is on the bare text "sql" with no dot, and a match switches the
                // command to psql -f.
                boolean isSql = filePath.endsWith(FILE_SUFFIX_DEFAULT);
                if (isSql) {
                    shells = new String[]{toolsPath + "psql", "-h", host, "-p",
                            String.valueOf(port), "-U", this.username, "-d", instance,
                            "-f", filePath};
                }
                break;
            default:
                throw new Exception(String.format(ResManager.loadKDString("暂不支持在" +
                        "Linux环境下进行[%s]建库操作。", "SqlHelper_3", "bos-mc-core"), this.mcdbType.toString()));

        }
        return shells;
    }

    /**
     * Returns the db/ierp folder beside the working directory; for example, user.dir "/opt/app/mc"
     * gives "/opt/app/db/ierp". Returns an empty string if the working directory is not a
     * directory.
     */
    public static String getSqlDir() {
        String userDir = System.getProperty("user.dir");
        if (!userDir.endsWith("/") && !userDir.endsWith("\\")) {
            userDir = userDir + File.separator;
        }
        File root = new MCFile(userDir).getFile();
        if (root.isDirectory()) {
            return root.getParent() + File.separator + "db" + File.separator + "ierp";
        }
        return StringUtils.getEmpty();
    }

    /**
     * Builds the same kind of path as getSqlDir, ending in db/mc/proc.
     */
    private static String getProcedureDir() {
        String base = System.getProperty("user.dir");
        File root = new MCFile(CommonUtils.getDirPath(base)).getFile();
        if (root.isDirectory()) {
            return root.getParent() + File.separator + "db"
                    + File.separator + "mc"
                    + File.separator + "proc";
        }
        return StringUtils.getEmpty();
    }

    /**
     * Throws if the script directory is missing. The result maps each database key to the absolute
     * paths of its files.
     */
    private Map<String, List<String>> getSqlFiles() throws Exception {
        String sqlDir = getSqlDir();
        File root = new MCFile(sqlDir).getFile();
        if (!root.exists() || !root.isDirectory()) {
            throw new Exception(String
                    .format(ResManager.loadKDString("脚本文件目录不存在：%s", "SqlHelper_4", "bos-mc-core"),
                            sqlDir));
        }
        Map<String, List<String>> res = new HashMap<>();
        this.getSqlFiles(root, res);
        return res;
    }

    /**
     * Keys whose probe table already exists are skipped. A key is only probed when TABLES lists
     * it, so the MySQL fallback in tbExists is never reached from here. The other keys go through
     * CommonUtils.getDbKeyNumber before the file lookup.
     */
    List<String> getSqlFiles(DataBase db) throws Exception {
        List<String> rs = new ArrayList<>();
        Map<String, List<String>> sqlFiles = getSqlFiles();
        String instance = db.getDbinstance();
        for (String dbKey : db.getIds()) {
            if (Objects.nonNull(TABLES.get(dbKey)) && this.tbExists(instance, dbKey)) {
                continue;
            }
            dbKey = CommonUtils.getDbKeyNumber(dbKey);
            List<String> files = sqlFiles.get(dbKey);
            if (Objects.isNull(files)) {
                continue;
            }
            rs.addAll(files);
        }
        return rs;
    }

    /**
     * Walks subdirectories recursively and groups files by the text after their last underscore.
     * For example, with suffix "sql", "01_init_sys.sql" is stored under key "sys".
     */
    private void getSqlFiles(File dir, Map<String, List<String>> res) {
        File[] files = dir.listFiles();
        if (Objects.isNull(files) || files.length == 0) {
            return;
        }
        Pattern pattern = Pattern.compile(".*_(\\w+)\\." + this.fileSuffix);
        for (File file : files) {
            if (file.isDirectory()) {
                getSqlFiles(file, res);
                continue;
            }
            String fileName = file.getName();
            Matcher matcher = pattern.matcher(fileName);
            while (matcher.find()) {
                String dbKey = matcher.group(1);
                if (Objects.isNull(res.get(dbKey))) {
                    res.put(dbKey, new ArrayList<>());
                }
                res.get(dbKey).add(file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the procedure script for this type, named after its database name, for example
     * "<dbname>.sql" in db/mc/proc.
     */
    String getProcedureFile() {
        String filename = this.mcdbType.getDbName() +
                "." + FILE_SUFFIX_DEFAULT;
        return getProcedureDir() + File.separator + filename;
    }

    /**
     * The trailing separator lets callers append a tool name directly, as in getToolDir() +
     * "mysql".
     */
    public static String getToolDir() {
        String root = Tools.getLocalDirectory();
        if (!root.endsWith("/") && !root.endsWith("\\")) {
            root = root + File.separator;
        }
        return root + "tools" + File.separator;
    }

    /**
     * These properties also make up the cache key. The database property is left out for Oracle
     * and when instance is empty.
     */
    private Properties getProperties(List<MCDBAddress> addresses, String instance) {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", this.mcdbType.getDriver());
        prop.setProperty("url", getURL(addresses, instance));
        prop.setProperty("user", this.username);
        prop.setProperty("password", this.psd);
        if (StringUtils.isNotEmpty(instance) && MCDBType.ORACLE != this.mcdbType) {
            prop.setProperty("database", instance);
        }
        return prop;
    }

    public Connection getConnection(String instance) throws Exception {
        return getConnection(this.addresses, instance);
    }

    /**
     * The cache is checked before the timeout properties are added, so the hash covers only the
     * base properties. A cached connection that is closed is replaced.
     */
    private Connection getConnection(List<MCDBAddress> addresses, String instance) throws Exception {
        Properties prop = getProperties(addresses, instance);
        int hash = getPropHash(prop);
        Connection conn = POOLS.get().get(hash);
        if (Objects.nonNull(conn) && !conn.isClosed()) {
            return conn;
        }
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
        // The driver is instantiated and called directly, without going through DriverManager.
        Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
        String url = prop.getProperty("url");
        LOGGER.info("Using JDBC: {}", url);
        // The URL is checked by the type before any connection attempt.
        this.mcdbType.checkInvalidUrl(url);
        conn = driver.connect(url, prop);
        POOLS.get().put(hash, conn);
        return conn;
    }

    /**
     * Joins only the property values, without their names, in the set's iteration order, and
     * hashes the result; two property sets whose joined values are equal get the same key.
     */
    private static int getPropHash(Properties prop) {
        Set<String> propertyNames = prop.stringPropertyNames();
        List<String> values = new ArrayList<>(propertyNames.size());
        for (String name : propertyNames) {
            values.add(prop.getProperty(name));
        }
        String info = String.join("_", values);
        return info.hashCode();
    }

    /**
     * Drops any existing "<table>_bak" and checks that it is gone, then copies every column into a
     * new "<table>_bak" with select into. It throws if the drop or the copy does not take effect.
     */
    private static void backup(String table) throws Exception {
        String bakTable = String.format("%s_bak", table);
        LOGGER.info(String.format(ResManager.loadKDString("开始备份表[%1$s]，目标[%2$s]", "SqlHelper_5", "bos-mc-core"), table, bakTable));
        if (DB.exitsTable(DBRoute.base, bakTable)) {
            DB.execute(DBRoute.base, String.format("drop table %s", bakTable));
            if (DB.exitsTable(DBRoute.base, bakTable)) {
                throw new Exception(String.format(ResManager.loadKDString("原备份表[%s]删除失败", "SqlHelper_6", "bos-mc-core"), bakTable));
            }
        }
        List<String> columnNames = DB.getColumnNames(DBRoute.base, table);
        String sql4Columns = String.join(",", columnNames);
        String sql = String.format("select %s into %s from %s", sql4Columns, bakTable, table);
        DB.execute(DBRoute.base, sql);
        if (!DB.exitsTable(DBRoute.base, bakTable)) {
            throw new Exception(String.format(ResManager.loadKDString("备份表[%s]失败", "SqlHelper_7", "bos-mc-core"), table));
        }
    }

    /**
     * The backup runs first, so the table is only emptied once a copy exists. The follow-up check
     * throws if any row remains.
     */
    public static void truncate(String table) throws Exception {
        backup(table);
        DB.execute(DBRoute.base, String.format("truncate table %s", table));
        if (existsData(table)) {
            throw new Exception(String.format(ResManager.loadKDString("清空表[%s]失败", "SqlHelper_8", "bos-mc-core"), table));
        }
    }

    private static boolean existsData(String table) {
        // Returns true as soon as the select yields at least one row.
        return DB.query(DBRoute.base, String.format("select fid from %s", table), ResultSet::next);
    }

    private void checkCurrentCommands(String instance) throws Exception {
        for (MCDBAddress address : this.addresses) {
            checkInvalidCommand(address.getHost());
        }
        checkInvalidCommand(this.username);
        checkInvalidCommand(this.psd);
        checkInvalidCommand(instance);
    }

    private static void checkInvalidCommand(String value) throws Exception {
        // Rejects "..", any of the characters | & ` ;, and the word "touch". For example, "db;rm"
        // is rejected and "my_db" passes.
        String commandRegex = "[.]{2}|[|&`;]+|touch";
        Pattern pattern = Pattern.compile(commandRegex);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            throw new Exception(ResManager.loadKDString("该操作存在命令注入风险，请检查参数", "SqlHelper_9", "bos-mc-core"));
        }
    }

    /**
     * Only OceanBase Oracle usernames are rewritten from the params cluster and tenant; every
     * other type keeps the username unchanged.
     */
    public static String getUsername(MCDBType type, String username, JSONObject params) {
        String rs = username;
        if (MCDBType.OCEAN_BASE_ORACLE == type) {
            rs = OCEAN_BASE_USERNAME_FORMAT
                    .replace("${username}", username)
                    .replace("${cluster}", params.getString("cluster"))
                    .replace("${tenant}", params.getString("tenant"));
        }
        return rs;
    }
}
