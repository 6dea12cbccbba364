/*
 * String constants for the entity mc_es_biz and its field keys, kept in one place.
 */
package kd.bos.mc.entity;

public class ESBizEntity {
    public static final String ENTITY_NAME = "mc_es_biz";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String DC = "dc";
    public static final String ES = "es";
    public static final String PARAMS = "params";
}
