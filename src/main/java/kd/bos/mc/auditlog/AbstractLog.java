/*
 * Builds one audit record for a changed entity by comparing it with a baseline copy and hands the
 * record to a subclass through saveProcessor. save runs a fixed order: pick add, edit or delete,
 * load the baseline, let an optional Log hook replace it, compute the field differences, assemble
 * the AuditLogInfo, let the hook replace that, then persist. The per-call data lives in instance
 * fields, so save holds the instance lock for the whole sequence and clears the fields afterwards;
 * the public build methods expect those fields set in this order.
 */
package kd.bos.mc.auditlog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mc.main.PageMenuManager;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.EntityModifyInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public abstract class AbstractLog {

    /**
     * Not assigned in this class; save calls it before entering its try block, so it needs a value
     * before the first save.
     */
    protected Logger LOGGER;
    public OpenrateTypeEnum openrateTypeEnum;
    public DynamicObject dataEntity;
    public DynamicObject cacheEntity;

    public EntityModifyInfo entityModifyInfo;

    public AuditLogInfo auditLogInfo;

    public String[] monitorFields;

    abstract void saveProcessor();

    abstract void flush();

    public void setOpernateType(boolean isDelete) {
        if (isDelete) {
            this.openrateTypeEnum = OpenrateTypeEnum.DEL;
            return;
        }

        // The delete flag wins; otherwise an entity that came from the database counts as EDIT and
        // any other as ADD.
        boolean fromDatabase = this.dataEntity.getDataEntityState().getFromDatabase();
        this.openrateTypeEnum = fromDatabase ? OpenrateTypeEnum.EDIT : OpenrateTypeEnum.ADD;
    }


    protected void buildCacheObject() {
        long pkId = this.dataEntity.getLong("id");
        // An id of 0 means the entity has no primary key; the exception is caught in save, which
        // then returns false.
        if (pkId == 0L) {
            throw new IllegalArgumentException(ResManager.loadKDString("审计对象数据不存在。", "AbstractLog_0", "bos-mc-core", new Object[0]));
        }

        // A deleted entity serves as its own baseline; for add and edit the stored version is
        // loaded from cache by id so in-memory changes can be compared with it.
        this.cacheEntity = this.openrateTypeEnum == OpenrateTypeEnum.DEL ? this.dataEntity : BusinessDataServiceHelper.loadSingleFromCache(pkId, this.dataEntity.getDynamicObjectType());

    }

    public void buildEntityModifyInfo() {
        boolean isDelete = false;
        boolean isNew = false;
        // EDIT leaves both flags false.
        switch (this.openrateTypeEnum) {
            case DEL:
                isDelete = true;
                break;
            case ADD:
                isNew = true;
                break;
            default:
                break;
        }
        this.entityModifyInfo = BizModifyDirtyManager.buildMainEntry(this.dataEntity, this.cacheEntity, isDelete, isNew, this.monitorFields);
    }


    public void buildAuditLogInfo() throws Exception {

        String modifycontent = this.entityModifyInfo.toString();

        // With a blank change text the method returns early and this.auditLogInfo keeps its prior
        // value, null after clear; save still calls the hook and saveProcessor afterwards.
        if (StringUtils.isBlank(modifycontent)) {
            return;
        }

        String bizNumber = this.dataEntity.getDataEntityType().getName();
        ObjectMapper mapper = new ObjectMapper();
        // The Jackson serialization is kept as the tag alongside the toString form used as
        // content.
        String modifyContentStr = mapper.writeValueAsString(this.entityModifyInfo);

        AuditLogInfo auditLogInfo = new AuditLogInfo();

        // Uses the name of a menu item whose formid equals the entity type name, if any.
        JSONArray appItems = new PageMenuManager().getAppItems();
        //设置业务对象名
        appItems.stream().map(item -> (JSONObject) item)
                .filter(obj -> bizNumber.equals(obj.getString("formid")))
                .map(obj -> obj.getString("name"))
                .findAny().ifPresent(auditLogInfo::setBizobjname);

        auditLogInfo.setUserid(RequestContext.get().getUserId());
        auditLogInfo.setOpdate(TimeServiceHelper.now());
        auditLogInfo.setBizobjnumber(bizNumber);
        MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
        // Runs after the menu lookup, so the metadata display name is the one left in bizobjname.
        auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
        auditLogInfo.setModifybillid(String.valueOf(this.dataEntity.getPkValue()));
        auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(this.dataEntity));
        auditLogInfo.setModifycontent(modifycontent);
        auditLogInfo.setModifycontentTag(modifyContentStr);
        // For example modify fields name and phone become "name,phone".
        auditLogInfo.setModifyfields(String.join(",", this.entityModifyInfo.getModifyFields()));
        auditLogInfo.setOpdesc(this.entityModifyInfo.getFlag());
        auditLogInfo.setOpname(this.openrateTypeEnum.getCode());
        this.auditLogInfo = auditLogInfo;

    }

    public boolean save(Log log, DynamicObject dataEntity, boolean isDelete, String... monitorFields) {

        LOGGER.info(Thread.currentThread().getName());
        // Locking on this serializes concurrent saves on one instance, since every step reads and
        // writes the shared fields.
        synchronized (this) {
            try {
                this.dataEntity = dataEntity;
                this.monitorFields = monitorFields;
                this.setOpernateType(isDelete);
                this.buildCacheObject();
                // A null log skips both hook steps and keeps the built objects.
                if (!Objects.isNull(log)) {
                    this.cacheEntity = log.customCacheObject(this.cacheEntity);
                }
                this.buildEntityModifyInfo();
                this.buildAuditLogInfo();

                if (!Objects.isNull(log)) {
                    this.auditLogInfo = log.customAuditLogInfo(this.auditLogInfo);
                }
                this.saveProcessor();
                return true;
            } catch (Exception e) {
                // Any failure in the sequence, including the id check, ends here, and the method
                // returns false instead of propagating.
                LOGGER.warn(ResManager.loadKDString("保存审计对象: {}, 操作: {}, 审计日志异常: {}", "AbstractLog_1", "bos-mc-core", new Object[0]), dataEntity.getDataEntityType().getName(), this.openrateTypeEnum.getDescription(), e.getMessage(), e);
            } finally {
                // Runs on success and failure alike, so no entity references are left on the
                // instance for the next caller.
                this.clear();
            }

            return false;
        }
    }

    private void clear() {
        this.openrateTypeEnum = null;
        this.dataEntity = null;
        this.cacheEntity = null;
        this.entityModifyInfo = null;
        this.auditLogInfo = null;
        this.monitorFields = null;
    }


}
