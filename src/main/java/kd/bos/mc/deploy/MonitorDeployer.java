/*
 * Publishes an environment's monitor database connection settings as JSON to a node built from the
 * sender's root path, the environment number and a fixed suffix. doDeploy first calls
 * setMonitorDbConfig, which reads the configured monitor database, validates it through
 * isConnectable and fills the instance fields. getConfJson and checkModify then read those fields,
 * so that call must come first. When no monitor database is configured nothing is written.
 * Otherwise the new JSON is written only when checkModify finds it differs from the stored value.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.MCDBType;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.util.CollectionUtils;

public class MonitorDeployer extends AbstractCoreDeployer {

    private static final String NODE = "/runtime/monitor/config/dbConfig";
    private String envNum;
    private String dbName;
    private Integer dbTypeCode;
    private String ip;
    private Integer port;
    private String dbType;
    private String userName;
    private String psd;
    /**
     * Set to true by setMonitorDbConfig when no monitor database is linked. doDeploy then returns
     * early.
     */
    private boolean isEmpty;

    public MonitorDeployer(McDeploySender sender) {
        super(sender);
    }

    @Override
    public Set<String> initCustomKeys() {
        return Collections.emptySet();
    }

    @Override
    public void doDeploy() throws Exception {
        // 设置monitor库配置信息
        setMonitorDbConfig();
        // 未配置monitor库时不发布
        if (isEmpty) {
            return;
        }

        McDeploySender sender = getSender();
        // The environment number sits between the root path and the fixed suffix, giving root +
        // envNum + "/runtime/monitor/config/dbConfig".
        String key = sender.getRootPath() + envNum + NODE;
        JSONObject confJson = getConfJson();
        String value = confJson.toJSONString();

        String oldData = sender.getDataOrDefault(key);
        // When there is no stored JSON the parse yields null, and checkModify then reports a
        // change, so the first deploy writes the node.
        JSONObject oldJson = JSON.parseObject(oldData);
        // 内容不一致时才更新
        if (checkModify(oldJson)) {
            sender.setData(key, value);
        }
    }

    public String getDbName() {
        return this.dbName;
    }

    private JSONObject getConfJson() {

        JSONObject confJson = new JSONObject();
        confJson.put("dbName", dbName);
        confJson.put("dbType", dbTypeCode);
        confJson.put("enumDbType", dbType);
        confJson.put("ip", ip);
        confJson.put("port", port);
        confJson.put("userName", userName);
        confJson.put("password", psd);
        // isModify is written as true every time and is not among the fields checkModify compares.
        confJson.put("isModify", true);
        return confJson;
    }

    private boolean checkModify(JSONObject oldData) {
        // isEmpty is false whenever doDeploy reaches this call, so the test reduces to oldData
        // being non-null. A null oldData falls through and returns true.
        if (!(Objects.isNull(oldData) ^ isEmpty) && !Objects.isNull(oldData)) {
            String oldName = oldData.getString("dbName");
            Integer oldType = oldData.getInteger("dbType");
            String oldEnumDbType = oldData.getString("enumDbType");
            String oldIp = oldData.getString("ip");
            Integer oldPort = oldData.getInteger("port");
            String oldUserName = oldData.getString("userName");
            String oldPsd = oldData.getString("password");

            // A difference in any one of the seven fields counts as a change, including the
            // password alone.
            return !oldName.equals(dbName) ||
                    !oldType.equals(dbTypeCode) ||
                    !oldEnumDbType.equals(dbType) ||
                    !oldIp.equals(ip) ||
                    !oldPort.equals(port) ||
                    !oldUserName.equals(userName) ||
                    !oldPsd.equals(psd);
        }

        return true;
    }

    /**
     * Throws KDException with code 603 when dbName is blank, when the connection's instance name
     * or dbName is not an existing database, or when DbExecHelper.checkProcedures returns an error
     * text.
     */
    private void isConnectable(DynamicObject conn) {
        if (StringUtils.isBlank(dbName)) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(603),
                    ResManager.loadKDString("monitor配置信息异常，monitor实例名为空", "MonitorDeployer_0", "bos-mc-core", new Object[0]));
            throw new KDException(errorCode);
        }
        String instanceName = conn.getString("instancename");
        SqlHelper sqlHelper = new SqlHelper(conn);
        if (!sqlHelper.dbExists(instanceName) || !sqlHelper.dbExists(dbName)) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(603),
                    ResManager.loadKDString("monitor配置信息异常，无法链接到配置的monitor数据源", "MonitorDeployer_1", "bos-mc-core", new Object[0]));
            throw new KDException(errorCode);
        }
        try {
            String error = DbExecHelper.checkProcedures(sqlHelper, dbName);
            if (StringUtils.isNotEmpty(error)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(603),
                        ResManager.loadKDString("monitor配置信息异常，", "MonitorDeployer_2", "bos-mc-core", new Object[0]) + error);
                throw new KDException(errorCode);
            }
        } catch (KDException ex) {
            throw ex;
        } catch (Exception ex) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(603),
                    ResManager.loadKDString("monitor配置信息异常，", "MonitorDeployer_2", "bos-mc-core", new Object[0]) + ex.getMessage());
            throw new KDException(errorCode);
        }
    }

    private void setMonitorDbConfig() {
        this.envNum = getSender().getEnvNum();
        DynamicObject monitorDbInfo = EnvironmentService.getMonitorDbInfo(envNum);
        DynamicObject db = DynamicObjectUtils.getDynamicObject(monitorDbInfo, "monitordb");
        // With no monitordb, only isEmpty is set. The other fields keep the values from any
        // earlier call.
        if (!Objects.nonNull(db)) {
            this.isEmpty = true;
        } else {
            // dbName must be set before isConnectable, which rejects a blank name and checks that
            // this database exists.
            this.dbName = DynamicObjectUtils.getString(monitorDbInfo, "dbinstance");
            // 检验monitor库配置信息
            isConnectable(db);
            MCDBType mcdbType = MCDBType.getByDbName(db.getString("dbtype"));
            Tuple<Integer, String> tuple = MCDBType.getDbType(mcdbType);
            this.dbTypeCode = tuple.item1;
            this.dbType = tuple.item2;
            this.psd = db.getString("password");
            this.isEmpty = false;
            // 设置iP和端口号
            setIpAndPort(db);
            // 设置用户名
            setUserName(mcdbType, db);
        }
    }

    /**
     * For a single host (not a cluster, or a cluster with no entries), ip and port come from the
     * record itself. A one-entry cluster uses that entry. For several entries, port is taken from
     * the last entry, and ip joins each entry as "ip:port," except the last, which adds only its
     * ip. Entries (a,1),(b,2),(c,3) give ip "a:1,b:2,c" and port 3.
     */
    private void setIpAndPort(DynamicObject db) {
        boolean isCluster = db.getBoolean("iscluster");
        DynamicObjectCollection entryEntities = db.getDynamicObjectCollection("entryentity");
        if (!isCluster || CollectionUtils.isEmpty(entryEntities)) {
            this.ip = db.getString("ip");
            this.port = db.getInt("port");
        } else {
            int size = entryEntities.size();
            if (size == 1) {
                this.ip = entryEntities.get(0).getString("ips");
                this.port = entryEntities.get(0).getInt("ports");
            } else {
                this.port = entryEntities.get(size - 1).getInt("ports");
                int i = 1;
                StringBuilder ipBuilder = new StringBuilder();
                for (DynamicObject entryEntity : entryEntities) {
                    ipBuilder.append(entryEntity.getString("ips"));
                    if (i < size) {
                        ipBuilder.append(":").append(entryEntity.getInt("ports")).append(",");
                    }
                    i++;
                }
                this.ip = ipBuilder.toString();
            }
        }
    }

    /**
     * OceanBase types require params, otherwise a 603 error is thrown. The user name becomes
     * user@tenant, or user@tenant#cluster when a cluster is given: "root", "t1", "c1" give
     * "root@t1#c1". Other database types use the stored user name unchanged.
     */
    private void setUserName(MCDBType mcdbType, DynamicObject db) {
        String user = db.getString("username");
        if (MCDBType.OCEAN_BASE_ORACLE == mcdbType || MCDBType.OCEAN_BASE_MYSQL == mcdbType) {
            String params = db.getString("params");
            if (StringUtils.isBlank(params)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(603),
                        ResManager.loadKDString("monitor配置信息异常，monitor数据源未配置OceanBase租户名。", "MonitorDeployer_3", "bos-mc-core", new Object[0]));
                throw new KDException(errorCode);
            }
            JSONObject param = JSON.parseObject(params);
            String tenantName = param.getString("tenant");
            String clusterName = param.getString("cluster");
            if (StringUtils.isBlank(clusterName)) {
                this.userName = String.format("%s@%s", user, tenantName);
            } else {
                this.userName = String.format("%s@%s#%s", user, tenantName, clusterName);
            }
        } else {
            this.userName = user;
        }
    }

}
