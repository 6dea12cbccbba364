/*
 * Describes one group of pre-upgrade checks by a code (number) and a localized display name. The
 * int constructor turns a CATEGORY_ constant into a preset code and name. It looks up the name
 * through ResManager with a default text, a resource id and the "bos-mc-core" project. The string
 * constructor accepts any pair as given.
 */
package kd.bos.mc.upgrade.entity.validate;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ValidateCategory implements Serializable {
    private static final long serialVersionUID = -7917010261162717490L;
    /**
     * Values 0 to 7 are the only inputs the int constructor accepts; a new constant also needs a
     * new case.
     */
    public static final int CATEGORY_ENVIRONMENT = 0;
    public static final int CATEGORY_CONFIG = 1;
    public static final int CATEGORY_PATCH = 2;
    public static final int CATEGORY_MACHINE = 3;
    public static final int CATEGORY_COMPONENT = 4;
    public static final int CATEGORY_DATABASE = 5;
    public static final int CATEGORY_VERSION_MUTEX = 6;
    public static final int CATEGORY_RECORDS = 7;
    private String number;
    private String name;

    public ValidateCategory(int type) {
        // Example: CATEGORY_DATABASE is 5, giving number "DatabaseValidate" and a name from
        // resource id ValidateCategory_13. The codes for 6 and 7 end in "Validator" rather than
        // "Validate", so codes cannot be derived from a pattern.
        switch(type) {
        case CATEGORY_ENVIRONMENT:
            this.number = "EnvironmentValidate";
            this.name = ResManager.loadKDString("环境检测", "ValidateCategory_8", "bos-mc-core", new Object[0]);
            break;
        case CATEGORY_CONFIG:
            this.number = "ConfigValidate";
            this.name = ResManager.loadKDString("配置信息检测", "ValidateCategory_9", "bos-mc-core", new Object[0]);
            break;
        case CATEGORY_PATCH:
            this.number = "PatchValidate";
            this.name = ResManager.loadKDString("补丁信息检测", "ValidateCategory_10", "bos-mc-core", new Object[0]);
            break;
        case CATEGORY_MACHINE:
            this.number = "MachineValidate";
            this.name = ResManager.loadKDString("机器信息检测", "ValidateCategory_11", "bos-mc-core", new Object[0]);
            break;
        case CATEGORY_COMPONENT:
            this.number = "ComponentValidate";
            this.name = ResManager.loadKDString("组件信息检测", "ValidateCategory_12", "bos-mc-core", new Object[0]);
            break;
        case CATEGORY_DATABASE:
            this.number = "DatabaseValidate";
            this.name = ResManager.loadKDString("分库信息检测", "ValidateCategory_13", "bos-mc-core", new Object[0]);
            break;
        case CATEGORY_VERSION_MUTEX:
            this.number = "VersionMutexValidator";
            this.name = ResManager.loadKDString("版本互斥检测", "ValidateCategory_14", "bos-mc-core", new Object[0]);
            break;
        case CATEGORY_RECORDS:
            this.number = "UpgradeRecordsValidator";
            this.name = ResManager.loadKDString("回迁记录检测", "ValidateCategory_15", "bos-mc-core", new Object[0]);
            break;
        // Any other value, negatives included, throws a KDException with error code "619" and a
        // localized message, so no half-filled instance is returned.
        default:
            throw new KDException(new ErrorCode(String.valueOf(619), ResManager.loadKDString("无匹配的升级校验种类。", "ValidateCategory_7", "bos-mc-core", new Object[0])), new Object[0]);
        }

    }

    /**
     * Does no checking, so either field may be null or hold a code outside the preset ones.
     */
    public ValidateCategory(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
