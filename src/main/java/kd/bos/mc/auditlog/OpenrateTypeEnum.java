/*
 * Lists the three audit operation kinds, each with a short code, a description localized from the
 * bos-mc-core resources, and a one-character flag. AbstractLog stores the code as the operation
 * name and puts the description in failure warnings; EDIT's flag is empty.
 */
package kd.bos.mc.auditlog;

import kd.bos.dataentity.resource.ResManager;

public enum OpenrateTypeEnum {

    /**
     * 新增
     */
    ADD("add", ResManager.loadKDString("新增", "OpenrateTypeEnum_0", "bos-mc-core", new Object[0]), "+"),

    /**
     * 编辑
     */
    EDIT("edit", ResManager.loadKDString("修改", "OpenrateTypeEnum_1", "bos-mc-core", new Object[0]), ""),

    /**
     * 删除
     */
    DEL("del", ResManager.loadKDString("删除", "OpenrateTypeEnum_2", "bos-mc-core", new Object[0]), "-");

    private final String code;
    private final String description;
    private final String flag;

    private OpenrateTypeEnum(String code, String description, String flag) {
        this.code = code;
        this.description = description;
        this.flag = flag;
    }

    public String getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    public String getFlag() {
        return this.flag;
    }

}
