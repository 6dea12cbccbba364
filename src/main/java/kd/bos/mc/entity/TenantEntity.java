/*
 * Names the tenant entity "mc_tenants" and the keys for its license, locale, signature and API
 * fields. It also names the keys for two entry tables, one for languages and one for configuration
 * pairs. Keys for entry fields appear either bare or with the entry name as a dotted prefix.
 */
package kd.bos.mc.entity;

public class TenantEntity {
    public static final String ENTITY_NAME = "mc_tenants";
    public static final String NAME = "name";
    /**
     * The tenant number is stored under "billno", not "number" as in the other entities here;
     * KEY_TENANT_NUMBER uses the same "billno".
     */
    public static final String NUMBER = "billno";
    public static final String ID = "id";
    public static final String CLUSTER = "cluster";
    public static final String DOMAIN_NAME = "domainname";
    public static final String TIMEZONE = "timezone";
    public static final String LANGUAGE = "language";
    public static final String SIGNATURE = "signature";
    public static final String PROD_INST_CODE = "prodinstcode";
    public static final String LANGUAGE_ENTRY = "languageentry";
    /**
     * Dotted paths into the "languageentry" rows, e.g. "languageentry.isdefault" picks the default
     * flag of each language row from the tenant.
     */
    public static final String LANGUAGE_ENTRY_LANG_NUMBER = "languageentry.langnumber";
    public static final String LANGUAGE_ENTRY_LANG_NAME = "languageentry.langname";
    public static final String LANGUAGE_ENTRY_LANG_ID = "languageentry.langid";
    public static final String LANGUAGE_ENTRY_DEFAULT = "languageentry.isdefault";
    public static final String LANGUAGE_ENTRY_SEQ = "languageentry.seq";
    public static final String LICENSE_NUM = "licensenum";
    public static final String DATA_CENTER_NUM = "datacenternum";
    public static final String EXP_DATA = "licenseexpire";
    public static final String CREATE_TIME = "createtime";
    public static final String SYNCHRONIZED = "synchronized";
    public static final String JOIN_IMPROVEMENT = "joinimprovement";
    public static final String NEW_LICENSE = "newlicense";
    public static final String LICENSE_SOURCE = "licensesource";
    public static final String OPEN_API = "openapi";
    public static final String MODIFY_TIME = "modifytime";

    /**
     * The configuration entry is "entryentity1", and its field keys below are bare names, valid
     * only when a single row of that entry is read.
     */
    public static final String TENANT_CONF_INFO = "entryentity1";
    public static final String TENANT_CONF_KEY = "key";
    public static final String TENANT_CONF_VALUE = "value";
    public static final String TENANT_CONF_VALUE_TAG = "value_tag";

    /**
     * Qualifies the id, cluster and number fields with the entity name, e.g. "mc_tenants.billno",
     * for lookups where the field must be tied to this entity.
     */
    public static final String KEY_TENANT_ID = "mc_tenants.id";
    public static final String KEY_TENANT_CLUSTER = "mc_tenants.cluster";
    public static final String KEY_TENANT_NUMBER = "mc_tenants.billno";
}
