/*
 * Null-tolerant reads: a null object gives null instead of throwing; otherwise the named property
 * is read from it as usual.
 */
package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads of a DynamicObject that may itself be null.
 */
public class DynamicObjectUtils {

    public static DynamicObject getDynamicObject(DynamicObject object, String property) {
        return Objects.isNull(object) ? null : object.getDynamicObject(property);
    }

    public static String getString(DynamicObject object, String property) {
        return Objects.isNull(object) ? null : object.getString(property);
    }
}
