/*
 * Optional hook that save calls to replace the baseline entity and the finished audit record.
 */
package kd.bos.mc.auditlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.AuditLogInfo;

public interface Log {

    DynamicObject customCacheObject(DynamicObject cacheEntity);

    AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo);

}
