/*
 * Checks two entity enum lookups: EnvType by code, where an unlisted code gives TEST, and
 * ModeTypeEnum names by exact code.
 */
package kd.bos.mc.entity;

import kd.bos.mc.entity.EnvironmentEntity.EnvType;
import kd.bos.mc.entity.VersionMutexRuleEntity.ModeTypeEnum;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EntityEnumsTest {

    @Test
    public void envTypeByCodeFallsBackToTest() {
        assertEquals(EnvType.DEVELOP, EnvType.getEnvType("dev"));
        assertEquals(EnvType.TEST, EnvType.getEnvType("uat"));
    }

    @Test
    public void modeNameByExactCode() {
        assertEquals("星空旗舰", ModeTypeEnum.getNameByCode("galaxy"));
        // A code that differs only in letter case returns null.
        assertNull(ModeTypeEnum.getNameByCode("Galaxy"));
    }
}
