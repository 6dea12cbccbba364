/*
 * Names the console user entity "mc_user" and the keys of the user fields that are read together
 * (the password is left out: it is read on its own).
 */
package kd.bos.mc.entity;

public class UserEntity {
    public static final String ENTITY_NAME = "mc_user";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String USERNAME = "username";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String IS_ADMIN = "isadmin";
    public static final String IS_GUEST = "isguest";
    public static final String ENABLE = "enable";
    public static final String EXPIRE_TIME = "expiretime";
    public static final String INITIAL_PWD = "initialpwd";
    public static final String CREATE_TIME = "createtime";
}
