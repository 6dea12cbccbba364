/*
 * Names the environment entity "mc_environment_entity" and the keys for its fields, its
 * configuration entry rows, and its ZooKeeper, Redis, app store, cluster and monitoring settings.
 * Constants for fields inside an entry row come in two forms, a bare field name and a dotted form
 * prefixed with the entry name. The nested EnvType maps the short type codes "prod", "test" and
 * "dev" to enum constants and falls back to TEST for any code it does not know.
 */
package kd.bos.mc.entity;

import kd.bos.dataentity.utils.StringUtils;

public class EnvironmentEntity {
	public static final String ENTITY_NAME = "mc_environment_entity";
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String ZK_URL = "zkurl";
	public static final String VERSION = "version";
	public static final String ENABLE = "enable";
	public static final String STATUS = "status";
	public static final String ZK_ROOT_PATH = "zkrootpath";
	public static final String SERVICE_URL = "serviceurl";
	/**
	 * CONF_INFO is the entry collection "entryentity"; the three keys after it are bare field
	 * names, used when reading a single row of that entry.
	 */
	public static final String CONF_INFO = "entryentity";
	public static final String CONF_INFO_KEY = "confproperty";
	public static final String CONF_INFO_VALUE = "value";
	public static final String CONF_INFO_VALUE_TAG = "value_tag";
	/**
	 * These repeat the row fields with the "entryentity." prefix, giving the path form that
	 * addresses an entry field from the parent environment, e.g. "entryentity.confproperty".
	 */
	public static final String KEY_CONF_KEY = "entryentity.confproperty";
	public static final String KEY_CONF_VALUE = "entryentity.value";
	public static final String KEY_CONF_VALUE_TAG = "entryentity.value_tag";
	public static final String CONF_INFO_IS_DELETE = "isdelete";
	public static final String CONF_INFO_IS_ENCRYPT = "isencrypt";
	public static final String IS_USE_KDCLOUD = "isusekdcloud";
	public static final String DESCRIPTION = "description";
	public static final String ZOOKEEPER = "zookeeper";
	public static final String REDIS_SELECT = "redisselect";
	public static final String REDIS_ALGO = "redisalgo";
	public static final String REDIS_CACHE = "rediscache";
	public static final String REDIS_SESSION = "redissession";
	public static final String CREATE_TIME = "createtime";
	public static final String MODIFY_TIME = "modifytime";

	public static final String MASTER_ID = "masterid";
	public static final String X_CONSOLE_U_KEY = "xconsoleukey";
	public static final String X_API_CLIENT_ID = "xapiclientid";
	public static final String X_API_CLIENT_SECRET = "xapiclientsecret";
	public static final String REGION = "region";
	public static final String PID = "pid";
	public static final String CNAME = "cname";
	public static final String APPSTORE_MACHINE = "appstoremachine";
	/**
	 * APPSTORE_PATH and APPSTORE_URL use the plain values "path" and "url", while the static
	 * resource keys carry their own "static_rs_" prefix, so the two groups cannot share a naming
	 * scheme.
	 */
	public static final String APPSTORE_PATH = "path";
	public static final String APPSTORE_URL = "url";
	public static final String STATIC_RS_MACHINE = "static_rs_machine";
	public static final String STATIC_RS_PATH = "static_rs_path";
	public static final String TENANT_COUNT = "tenantcount";


	/**
	 * ADVANCE_KEY and ADVANCE_VALUE name the two halves of each key/value pair stored under
	 * ADVANCE_CONFIG.
	 */
	public static final String ADVANCE_CONFIG = "advanceconfig";
	public static final String ADVANCE_KEY = "advancekey";
	public static final String ADVANCE_VALUE = "advancevalue";

	public static final String ZK_USERNAME = "zkusername";
	public static final String ZK_PSD = "zkpassword";

	public static final String BG_CLUSTER = "bgcluster";
	public static final String IS_GREEN_CLUSTER = "isgreencluster";
	public static final String GREEN_CLUSTER = "greencluster";

	public static final String ENV_TYPE = "envtype";
	public static final String ENABLE_GRAY = "grayupgrade";
	public static final String MONITOR_DB_INFO = "monitordb";
	public static final String DB_INSTANCE = "dbinstance";
	public static final String DB_STATUS = "dbstatus";

	/**
	 * The only camel-case value here; it is kept exactly as "originalPkId", unlike the lowercase
	 * keys around it.
	 */
	public static final String KEY_ORIGINAL_PK_ID = "originalPkId";//参数主键id

	public static final String NACOS = "nacos";


	// 环境监控配置
	public static final String MONITOR_CONFIG = "entitymonitorconfig";
	public static final String INTERVAL = "interval";
	public static final String RETRY_TIMES = "retry_times";
	// 生产环境-升级
	public static final String CALLBACK_UPGRADE_PROD = "prod_upgrade";

	/**
	 * Each constant holds the short code returned by getValue, so PRODUCT converts to "prod" and
	 * getEnvType("prod") converts it back.
	 */
	public enum EnvType{
		PRODUCT("prod"),
		TEST("test"),
		DEVELOP("dev");
		private final String value;
		EnvType(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
		/**
		 * Scans values() in declaration order and returns the first constant whose code equals
		 * value through StringUtils.equals; getEnvType("dev") gives DEVELOP.
		 */
		public static EnvType getEnvType(String value){
			for (EnvType envType : EnvType.values()) {
				String type = envType.getValue();
				if(StringUtils.equals(type,value)){
					return envType;
				}
			}
			// Any code that matches no constant, e.g. "uat", yields TEST, so this method never
			// returns null and callers need no null check.
			return EnvType.TEST;
		}
	}
}
