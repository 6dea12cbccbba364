/*
 * String constants for the entity mc_vector_db_entity and its field keys, among them url, username
 * and password.
 */
package kd.bos.mc.entity;

public class VectorDbEntity {
    public static final String ENTITY_NAME = "mc_vector_db_entity";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String USERNAME = "username";
    /**
     * This only names the password field's key; no value is held here.
     */
    public static final String PASSWORD = "password";
    public static final String TENANTS = "tenants";
}
