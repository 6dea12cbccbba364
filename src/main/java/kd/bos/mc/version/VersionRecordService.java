/*
 * Reads the versions recorded for data centers (mc_datacenter_versions).
 */
package kd.bos.mc.version;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VersionRecordService {

    /**
     * The highest version recorded for the console's own data center, the account of the current
     * request; null when none is recorded.
     */
    public static String getSelfDCVersion() {
        long dcId = Long.parseLong(RequestContext.get().getAccountId());
        String highest = null;
        for (DynamicObject row : QueryServiceHelper.query("mc_datacenter_versions", "version",
                new QFilter[] {new QFilter("datacenterid", "=", dcId)})) {
            String version = row.getString("version");
            if (highest == null || Tools.compareVersion(version, highest) > 0) {
                highest = version;
            }
        }
        return highest;
    }
}
