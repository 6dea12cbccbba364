/*
 * Names the entity "mc_version_mutex_rule" and keys for a rule that holds a mode type, excluded
 * package prefixes, an enable flag and audit fields. ModeTypeEnum pairs each mode code with a
 * localized display name and looks up a name by its code.
 */
package kd.bos.mc.entity;

import kd.bos.dataentity.resource.ResManager;

public class VersionMutexRuleEntity {
	/**
	 * 实体名
	 */
	public static final String ENTITY_NAME = "mc_version_mutex_rule";
	public static final String ID = "id";
	public static final String MODE_TYPE = "modetype";
	public static final String EXCLUDE_PACKAGE_PREFIX = "excludepackageprefix";
	public static final String ENABLE = "enable";
	public static final String CREATER = "creater";
	public static final String CREATE_DATE = "createdate";
	public static final String MODIFIER = "modifier";
	public static final String MODIFY_DATE = "modifydate";

	/**
	 * Each constant pairs a fixed code, such as "cosmic", with a name loaded through ResManager
	 * once, when the enum class initialises.
	 */
	public enum ModeTypeEnum{
		COSMIC("cosmic", ResManager.loadKDString("苍穹","VersionMutexRuleEntity_0", "bos-mc-core")),
		GALAXY("galaxy", ResManager.loadKDString("星空旗舰","VersionMutexRuleEntity_1", "bos-mc-core")),
		CONSTELLATION("constellation", ResManager.loadKDString("星瀚","VersionMutexRuleEntity_2", "bos-mc-core"))
		;
		private final String code;
		private final String name;

		ModeTypeEnum(String code,String name){
			this.code = code;
			this.name = name;
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		/**
		 * Compares code against each constant with a case-sensitive equals;
		 * getNameByCode("galaxy") returns the GALAXY name, while "Galaxy", null or any unknown
		 * code returns null, so callers must handle null.
		 */
		public static String getNameByCode(String code){
			for (ModeTypeEnum value : ModeTypeEnum.values()) {
				if(value.getCode().equals(code)){
					return value.getName();
				}
			}
			return null;
		}
	}

}
