package kd.bos.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test rows written through the ORM, as a licence download or the host would write them. */
final class TestRows {
    private TestRows() {
    }

    /** Saves a new row of the entity with the given id (null: a generated one) and property/value pairs. */
    static DynamicObject save(String entity, Object id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            o.set("id", id);
        }
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
