/*
 * Tests that the ValidateCategory and ValidateType constructors fill number, name and description
 * from a preset code constant. Codes outside the presets, such as category 8 or type -1, throw a
 * KDException whose error code is "619".
 */
package kd.bos.mc.upgrade.entity.validate;

import kd.bos.exception.KDException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ValidateTypeTest {

    @Test
    public void presetsByConstant() {
        ValidateCategory c = new ValidateCategory(ValidateCategory.CATEGORY_VERSION_MUTEX);
        assertEquals("VersionMutexValidator/版本互斥检测", c.getNumber() + "/" + c.getName());
        assertEquals("DatabaseValidate", new ValidateCategory(ValidateCategory.CATEGORY_DATABASE).getNumber());
        ValidateType t = new ValidateType(ValidateType.TYPE_COMPONENT_ZOOKEEPER_CONNECT);
        assertEquals("component_zk_connect/zookeeper连接检测", t.getNumber() + "/" + t.getName());
        assertEquals("检查补丁包是否符合互斥规则且兼容", new ValidateType(ValidateType.TYPE_VERSION_MUTEX).getDescription());
    }

    @Test
    public void unknownCodesFail() {
        // Each constructor is tried in its own block, so a missing throw from either one fails the
        // test.
        try {
            new ValidateCategory(8);
            fail();
        } catch (KDException e) {
            assertEquals("619", e.getErrorCode().getCode());
        }
        try {
            new ValidateType(-1);
            fail();
        } catch (KDException e) {
            assertEquals("619", e.getErrorCode().getCode());
        }
    }
}
