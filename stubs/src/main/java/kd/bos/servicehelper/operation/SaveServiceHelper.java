// Stand-in for the platform: saves data objects through the ORM stand-in (insert or update by id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        OrmStore.save(objects);
        return objects;
    }

    public static DynamicObject[] save(DynamicObjectType type, DynamicObject[] objects) {
        return save(objects);
    }
}
