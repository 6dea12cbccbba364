package kd.bos.mc.entity;

/**
* 升级记录实体
*/
public class UpgradeRecordsEntity {
	
	/**
	 * 实体名
	 */
	public static final String ENTITY_NAME = "mc_upgrade_records";
	
	/**
	 * FK环境id
	 */
	public static final String ENV_ID = "envid";
	
	/**
	 * 产品编码
	 */
	public static final String PRODUCT_NUMBER = "productnumber";
	
	/**
	 * 版本号
	 */
	public static final String VERSION = "version";
	
	/**
	 * 版本名称
	 */
	public static final String DISPLAY_NAME = "displayname";
	
	/**
	 * 升级类型（应用、RS、数据中心）
	 */
	public static final String UPGRADE_TYPE = "upgradetype";
	
	/**
	 * 应用
	 */
	public static final String TYPE_UPGRADE_APP = "app";
	
	/**
	 * RS
	 */
	public static final String TYPE_UPGRADE_RS = "rs";
	
	/**
	 * 数据中心
	 */
	public static final String TYPE_UPGRADE_DC = "dc";

}
