/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table) {
        super(name, table, "FID", null);
    }

    /** No captions are kept: the entity's name stands for it. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
