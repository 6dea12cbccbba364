/*
 * Builds the console's navigation menu as one flat JSON array whose entries are linked by
 * parentId, and records each form id's opening mode in a static map that is shared across
 * instances. getAppItems always adds the common module. It adds the guard entry when the user flag
 * allows it. It then adds either the admin module or, for non-admins with the DevOps right, the
 * config module. getOpenType reads the shared map and, on a miss, rebuilds the menus to fill it.
 * logout ends the user's session and asks the client to open the logout URL.
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.MCLogOperationService;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.util.StringUtils;

public class PageMenuManager {

	// formId -> 打开方式
	private static final Map<String, String> TYPE_MAP = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Values stored in each entry's "type" key and in TYPE_MAP; the five-argument createMenu
	 * defaults to LIST.
	 */
	final static String TYPE_LIST = "LIST";
	final static String TYPE_ENTITY = "ENTITY";
	final static String TYPE_MODAL = "MODAL";
	final static String TYPE_LINK = "LINK";
	/**
	 * Compared with the running BOS version to choose which third-party application form the admin
	 * module links to.
	 */
	private static final String VERSION_NEW_TRD_APPS = "5.0.003";

	public JSONArray getAppItems() {
		// 加载应用菜单
		JSONArray appMenu = new JSONArray();
		// The common module declares the group ids "1", "2", "3", "11" and "12", which the admin
		// and config entries reuse as parentId.
		appMenu.addAll(initModuleCommon());
		if (UserUtils.isShowGuard())
			appMenu.addAll(initModuleGuard());
		// Admin and config are exclusive branches, but both add common_conf under "2", so that
		// entry appears on either path.
		if (UserUtils.isAdmin()) {
			appMenu.addAll(initModuleAdmin());
		} else if (TmpLicenseUtils.hasDevOpsRight()) {
			appMenu.addAll(initModuleConfig());
		}
		return appMenu;
	}

	/**
	 * Returns the cached type, or builds a full menu through a throwaway instance so that
	 * createMenu registers every visible form, then looks up again; for example, "mc_about" gives
	 * MODAL. The result is null if the form is not among the menus the current user can see.
	 */
	static String getOpenType(String formId) {
		String type = TYPE_MAP.get(formId);
		// isNotEmpty treats both null and "" as a miss, which triggers the rebuild.
		if (StringUtils.isNotEmpty(type)) {
			return type;
		}
		new PageMenuManager().getAppItems(); // builds the menus, which fills TYPE_MAP
		return TYPE_MAP.get(formId);
	}

	/**
	 * Shortcut for the common case, where the entry opens as a list.
	 */
	private static JSONObject createMenu(String id, String formId, String menuName, String parentId, String imageUrl) {
		return createMenu(id, formId, menuName, parentId, imageUrl, TYPE_LIST);
	}

	/**
	 * Every call here passes the same value for id and formId; an empty parentId marks a top-level
	 * entry, and imageUrl carries font-icon classes only for top-level groups.
	 */
	private static JSONObject createMenu(String id, String formId, String menuName, String parentId, String imageUrl,
			String type) {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("name", menuName);
		obj.put("formid", formId);
		obj.put("imageUrl", imageUrl);
		obj.put("parentId", parentId);
		obj.put("type", type);
		// putIfAbsent keeps the first type registered for a form id, so a later call with a
		// different type does not change what getOpenType returns.
		TYPE_MAP.putIfAbsent(formId, type);
		return obj;
	}

	/**
	 * Top-level groups "1", "2" and "3" carry icons; "11" and "12" nest under "1" and hold the
	 * resource and encryption forms.
	 */
	private static JSONArray initModuleCommon() {
		JSONArray items = new JSONArray();
		// 一级菜单
		items.add(createMenu("mc_environment_entity", "mc_environment_entity",
				ResManager.loadKDString("集群管理", "PageMenuManager_0", "bos-mc-core", new Object[0]), "",
				"kdfont kdfont-lirunfenpei"));
		items.add(createMenu("mc_tenants", "mc_tenants",
				ResManager.loadKDString("租户列表", "PageMenuManager_1", "bos-mc-core", new Object[0]), "",
				"kdfont kdfont-xiezuochuli"));

		// 组件维护
		items.add(createMenu("1", "1", ResManager.loadKDString("组件维护", "PageMenuManager_2", "bos-mc-core", new Object[0]),
				"", "kdfont kdfont-yingyongguanli"));
		items.add(createMenu("11", "11", ResManager.loadKDString("资源管理", "PageMenuManager_3", "bos-mc-core", new Object[0]), "1",
				""));
		items.add(createMenu("mc_dbconnection_entity", "mc_dbconnection_entity",
				ResManager.loadKDString("数据库管理", "PageMenuManager_4", "bos-mc-core", new Object[0]), "11", ""));
		items.add(createMenu("mc_machine_entity", "mc_machine_entity",
				ResManager.loadKDString("机器管理", "PageMenuManager_5", "bos-mc-core", new Object[0]), "11", ""));
		items.add(createMenu("mc_eslog_entity", "mc_eslog_entity",
				ResManager.loadKDString("ES服务管理", "PageMenuManager_6", "bos-mc-core", new Object[0]), "11", ""));
		items.add(createMenu("mc_olap_entity", "mc_olap_entity",
				ResManager.loadKDString("多维数据库管理", "PageMenuManager_7", "bos-mc-core", new Object[0]), "11", ""));
		items.add(createMenu("mc_vector_db_entity", "mc_vector_db_entity",
				ResManager.loadKDString("向量数据库管理", "PageMenuManager_8", "bos-mc-core", new Object[0]), "11", ""));

		items.add(createMenu("12", "12", ResManager.loadKDString("加密管理", "PageMenuManager_9", "bos-mc-core", new Object[0]), "1",
				""));
		items.add(createMenu("mc_password_coder", "mc_password_coder",
				ResManager.loadKDString("加密工具", "PageMenuManager_10", "bos-mc-core", new Object[0]), "12", "",
				TYPE_MODAL));

		// 基础数据维护
		items.add(createMenu("2", "2",
				ResManager.loadKDString("基础数据维护", "PageMenuManager_11", "bos-mc-core", new Object[0]), "",
				"kdfont kdfont-gongyingshangpeizhi"));
		items.add(createMenu("mc_dbkey_entity", "mc_dbkey_entity",
				ResManager.loadKDString("分库标识维护", "PageMenuManager_12", "bos-mc-core", new Object[0]), "2", ""));
		items.add(createMenu("routekey_entity", "routekey_entity",
				ResManager.loadKDString("数据库路由表维护", "PageMenuManager_13", "bos-mc-core", new Object[0]), "2", ""));
		items.add(createMenu("mc_datacenter_db_rule", "mc_datacenter_db_rule",
				ResManager.loadKDString("数据中心分库模板", "PageMenuManager_14", "bos-mc-core", new Object[0]), "2", ""));

		// 系统管理
		items.add(createMenu("3", "3", ResManager.loadKDString("系统管理", "PageMenuManager_15", "bos-mc-core", new Object[0]), "",
				"kdfont kdfont-shezhi"));
		items.add(createMenu("mc_selfconf", "mc_selfconf",
				ResManager.loadKDString("管理中心配置", "PageMenuManager_16", "bos-mc-core", new Object[0]), "3", "", TYPE_ENTITY));
		items.add(createMenu("mc_about", "mc_about",
				ResManager.loadKDString("关于", "PageMenuManager_17", "bos-mc-core", new Object[0]), "3", "", TYPE_MODAL));
		items.add(createMenu("mc_new_user", "mc_new_user",
				ResManager.loadKDString("用户维护", "PageMenuManager_18", "bos-mc-core", new Object[0]), "3", ""));
		// The operation-log entity name is fetched from the service and used as both id and form
		// id, so it follows whatever entity that service reports.
		items.add(createMenu(MCLogOperationService.getLogOperationEntityName(),
				MCLogOperationService.getLogOperationEntityName(),
				ResManager.loadKDString("操作日志", "PageMenuManager_19", "bos-mc-core", new Object[0]), "3", ""));

		return items;
	}

	/**
	 * A single top-level LINK entry with no icon and no children.
	 */
	private static JSONArray initModuleGuard() {
		JSONArray items = new JSONArray();
		// 苍穹卫士
		items.add(createMenu("4", "4", ResManager.loadKDString("苍穹卫士", "PageMenuManager_20", "bos-mc-core", new Object[0]), "",
				"", TYPE_LINK));
		return items;
	}

	// 平台管理菜单
	private static JSONArray initModuleAdmin() {
		JSONArray items = new JSONArray();

		items.add(createMenu("common_conf", "common_conf",
				ResManager.loadKDString("环境公共配置项", "PageMenuManager_21", "bos-mc-core", new Object[0]), "2", "", TYPE_ENTITY));

		items.add(createMenu("mc_zookeeper_entity", "mc_zookeeper_entity",
				ResManager.loadKDString("Zookeeper管理", "PageMenuManager_22", "bos-mc-core", new Object[0]), "11", ""));
		items.add(createMenu("mc_redis_entity", "mc_redis_entity",
				ResManager.loadKDString("Redis管理", "PageMenuManager_23", "bos-mc-core", new Object[0]), "11", ""));
		items.add(createMenu("mc_nacos_entity", "mc_nacos_entity",
				ResManager.loadKDString("Nacos管理", "PageMenuManager_24", "bos-mc-core", new Object[0]), "11", ""));

		// The same system flag also gates mc_kms_save below, so both key-related modal forms
		// appear or disappear together.
		if (CommonUtils.getSystemBoolean("mc.kms.config")) {
			items.add(createMenu("mc_kms_config", "mc_kms_config",
					ResManager.loadKDString("密钥配置", "PageMenuManager_25", "bos-mc-core", new Object[0]), "12", "", TYPE_MODAL));
		}

		items.add(createMenu("mc_audit_log", "mc_audit_log",
				ResManager.loadKDString("审计日志", "PageMenuManager_26", "bos-mc-core", new Object[0]), "3", ""));

		// 接口权限管理 (第三方应用)
		items.add(createMenu("13", "13", ResManager.loadKDString("接口权限管理", "PageMenuManager_27", "bos-mc-core", new Object[0]),
				"1", ""));

		// A comparison result of zero or more, such as a BOS version of exactly 5.0.003, selects
		// openapi_3rdapps; both branches use the same label and parent "13", so only the form id
		// differs.
		if (Tools.compareVersion(SelfParamsHelper.getInstance().getBosVersion(), VERSION_NEW_TRD_APPS) >= 0) {
			items.add(createMenu("openapi_3rdapps", "openapi_3rdapps",
					ResManager.loadKDString("第三方应用管理", "PageMenuManager_28", "bos-mc-core", new Object[0]), "13", ""));
		} else {
			items.add(createMenu("open_3rdapps", "open_3rdapps",
					ResManager.loadKDString("第三方应用管理", "PageMenuManager_28", "bos-mc-core", new Object[0]), "13", ""));
		}

		// A fifth top-level group, present only for admins, that holds the master-key form.
		items.add(createMenu("5", "5", ResManager.loadKDString("密钥管理", "PageMenuManager_29", "bos-mc-core", new Object[0]), "",
				"kdfont kdfont-anquanrenzheng"));
		items.add(createMenu("mc_kms_entity", "mc_kms_entity",
				ResManager.loadKDString("主密钥配置", "PageMenuManager_30", "bos-mc-core", new Object[0]), "5", ""));

		if (CommonUtils.getSystemBoolean("mc.kms.config"))
			items.add(createMenu("mc_kms_save", "mc_kms_save",
					ResManager.loadKDString("数据密钥存储方案", "PageMenuManager_31", "bos-mc-core", new Object[0]), "5", "", TYPE_MODAL));

		return items;
	}

	/**
	 * Used for non-admin users who hold the DevOps right; it contributes only the common
	 * configuration entity under group "2".
	 */
	private static JSONArray initModuleConfig() {
		JSONArray items = new JSONArray();

		items.add(createMenu("common_conf", "common_conf",
				ResManager.loadKDString("环境公共配置项", "PageMenuManager_21", "bos-mc-core", new Object[0]), "2", "", TYPE_ENTITY));

		return items;
	}

	/**
	 * Logs off the server session for the current user id first, then queues an openUrl action on
	 * the client view with auth/logout.do and openStyle "0", so the browser navigates to the
	 * logout endpoint instead of closing a form.
	 */
	public static void logout(IFormView formView) {
		SessionHelper.logoff(UserUtils.getUserId());
		// 特殊处理注销方式
		IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
		Map<String, String> mpURL = new HashMap<String, String>();
		mpURL.put("url", "auth/logout.do");
		mpURL.put("openStyle", "0");
		proxy.addAction("openUrl", mpURL);
	}

}
