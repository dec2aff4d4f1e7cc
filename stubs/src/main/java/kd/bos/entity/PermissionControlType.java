// Stand-in for the platform: the permission control settings of an entity.
package kd.bos.entity;

public class PermissionControlType {
    private final boolean anonymousUserControl;

    PermissionControlType(boolean anonymousUserControl) {
        this.anonymousUserControl = anonymousUserControl;
    }

    public boolean isAnonymousUserControl() {
        return anonymousUserControl;
    }
}
