/*
 * Reads the time zones a tenant can be set to (mc_timezone).
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TimeZoneService {

    private static final String ENTITY_NAME = "mc_timezone";

    /**
     * The time zone row with this id, or null when there is none (an id of 0 included).
     */
    public static DynamicObject getTimeZoneDynamic(long timeZoneId) {
        if (timeZoneId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(timeZoneId, ENTITY_NAME);
    }
}
