// Stand-in for the platform: deletes data objects by filter through the ORM stand-in (null: all rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        OrmStore.delete(entity, filters);
    }
}
