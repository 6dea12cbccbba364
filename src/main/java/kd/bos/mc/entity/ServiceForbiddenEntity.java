/*
 * Names the entity "mc_service_forbidden", whose records block a form or list function for a
 * cluster, tenant or data center within a start and end time window. The fields identify the
 * target form and the method with its key, method-name, argument and row parameters. Three nested
 * enums give the string codes for the form type and the entry method and the localized labels for
 * a record's state.
 */
package kd.bos.mc.entity;

import kd.bos.dataentity.resource.ResManager;

public class ServiceForbiddenEntity {
	
	/**
	 * 禁用相关算法实体
	 */
	public static final String ENTITY_NAME = "mc_service_forbidden";
	
	public static final String ID = "id";
	
	public static final String CLUSTER ="cluster";
	
	public static final String TENANT = "tenant";
	
	/**
	 * CLUSTER_ID and TENANT_ID have camel-case values ("clusterId", "tenantId"), unlike their
	 * lowercase number and name siblings, so use the constants rather than retyping the strings.
	 */
	public static final String CLUSTER_ID = "clusterId";
	
	public static final String CLUSTER_NUMBER = "clusternumber";
	
	public static final String CLUSTER_NAME = "clustername";
	
	public static final String TENANT_ID = "tenantId";
	
	public static final String TENANT_NUMBER = "tenantnumber";
	/**
	 * 数据中心
	 */
	public static final String DATACENTER = "datacenter";
	
	/**
	 * 表单ID
	 */
	public static final String FORM_ID = "formid";
	
	/**
	 * 表单名称
	 */
	public static final String FORM_NAME = "formname";
	
	/**
	 * 类型（单据或列表）
	 */
	public static final String TYPE = "type";
	
	/**
	 * 方法名称
	 */
	public static final String FUN_NAME = "funname";
	
	/**
	 * 应用名称
	 */
	public static final String APP_NAME = "appname";
	
	/**
	 * 入口方式 下拉 :0 /  手动输入 :1
	 */
	public static final String ENTRY_METHOD = "entrymethod";
	
	/**
	 * 特征参数
	 */
	public static final String FUN_KEY_PARAMS = "funkeyparams";
	
	/**
	 * 方法名参数
	 */
	public static final String FUN_METHOD_NAME_PARAMS = "funmethodnameparams";
	
	/**
	 * 其余参数
	 */
	public static final String FUN_ARGS_PARAMS = "funargsparams";
	
	/**
	 * 行级参数
	 */
	public static final String FUN_PARAMS = "funparams";
	
	/** 生效时间  */
	public static final String START_TIME = "starttime";
	
	/** 失效时间  */
	public static final String END_TIME = "endtime";
	
	/**
	 * 备注
	 */
	public static final String NOTES = "notes";
	
	/**
	 * 是否长期生效
	 */
	public static final String ENABLE = "enable";
	
	/**
	 * 状态
	 */
	public static final String STATE = "state";
	
	/**
	 * LIST carries the code "0" and FORM the code "1"; getValue returns this string code, not the
	 * ordinal.
	 */
	public enum FormTypeEnum{
		
		LIST("0"),FORM("1");
		
		FormTypeEnum(String value){
			this.value = value;
		}
		
		private String value;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
		
	}

	/**
	 * getValue returns the string codes listed in the comment on ENTRY_METHOD, "0" for SELECT and
	 * "1" for INPUT.
	 */
	public enum EntryMethodEnum{
		
		SELECT("0"),INPUT("1");
		
		EntryMethodEnum(String value){
			this.value = value;
		}
		
		private String value;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
	
	/**
	 * The display names come from ResManager.loadKDString under keys ServiceForbiddenEntity_0 to
	 * _2 in "bos-mc-core". Enum constructor arguments are evaluated once, when the class
	 * initialises, so getName returns that loaded text and not a fresh lookup. This enum carries
	 * no code, so only the constant name or ordinal identifies a state.
	 */
	public enum StateEnum{
		ENABLE(ResManager.loadKDString("启用", "ServiceForbiddenEntity_0","bos-mc-core")),
		DISABLE(ResManager.loadKDString("禁用", "ServiceForbiddenEntity_1","bos-mc-core")),
		INEFFECTIVE(ResManager.loadKDString("已失效", "ServiceForbiddenEntity_2","bos-mc-core")),;

		StateEnum(String name){
			this.name = name;
		}

		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
