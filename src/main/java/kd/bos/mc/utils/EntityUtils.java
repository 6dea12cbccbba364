/*
 * Builds a comma-joined string of the values of every declared field of a class, skipping
 * synthetic fields and one named ENTITY_NAME.
 */
package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class EntityUtils {

    private static final Logger LOGGER =  LoggerBuilder.getLogger(EntityUtils.class);

    public static String getAllFieldStr(Class clazz) {
        Field[] fields = clazz.getDeclaredFields();
        return Arrays.stream(fields)
                .filter(field -> !field.isSynthetic() && !"ENTITY_NAME".equals(field.getName()))
                .map(field -> {
                    try {
                        // The field name is passed as the target object, and Field.get ignores
                        // that argument for static fields.
                        return field.get(field.getName()).toString();
                    } catch (IllegalAccessException e) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        // An unreadable field still adds an empty entry, leaving two adjacent
                        // commas in the result.
                        return StringUtils.getEmpty();
                    }
                })
                .collect(Collectors.joining(","));
    }


}
