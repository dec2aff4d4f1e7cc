/*
 * Pairs a group id, kept as a String, with an int total; the no-argument constructor leaves the id
 * null and the total 0.
 */
package kd.bos.license.bean;

import java.io.Serializable;

/** Runtime figures of one licence group: how many users it may hold. */
public class LicGroupRuntime implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A String here, while the other licence types carry group ids as Long.
     */
    private String groupId;
    private int totalNumber;

    public LicGroupRuntime() {
    }

    public LicGroupRuntime(String groupId, int totalNumber) {
        this.groupId = groupId;
        this.totalNumber = totalNumber;
    }

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public int getTotalNumber() { return totalNumber; }
    public void setTotalNumber(int totalNumber) { this.totalNumber = totalNumber; }
}
