// Stand-in for the platform: the type of a main entity; its alias is its table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    final boolean anonymousUserControl;

    public MainEntityType(String name, String table, boolean anonymousUserControl) {
        super(name, table);
        this.anonymousUserControl = anonymousUserControl;
    }

    public String getAlias() {
        return table;
    }

    public String getDBRouteKey() {
        return "base";
    }
}
