/*
 * Holds one licence assignment record for ILicenseService.addAssignLog and addAssignLogs: when it
 * happened, the user and the assigned user, a description, the group, a status flag and two int
 * codes.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

public class LicenseAssignLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date opTime;
    private Long userID;
    private Long assignUserID;
    private String opDescription;
    /**
     * operateType and operate stay 0 unless set or passed to the eight-argument constructor.
     */
    private int operateType;
    private int operate;
    private Long groupID;
    /**
     * Starts false with the no-argument constructor and is read through isStatus.
     */
    private boolean status;

    public LicenseAssignLog() {
    }

    /**
     * Leaves operateType and operate at 0.
     */
    public LicenseAssignLog(Date opTime, Long userID, Long assignUserID, String opDescription, Long groupID, boolean status) {
        this.opTime = opTime;
        this.userID = userID;
        this.assignUserID = assignUserID;
        this.opDescription = opDescription;
        this.groupID = groupID;
        this.status = status;
    }

    /**
     * Delegates the six shared values to the shorter constructor, then sets the two codes; note
     * the codes sit between description and group in the argument order.
     */
    public LicenseAssignLog(Date opTime, Long userID, Long assignUserID, String opDescription, int operateType, int operate, Long groupID, boolean status) {
        this(opTime, userID, assignUserID, opDescription, groupID, status);
        this.operateType = operateType;
        this.operate = operate;
    }

    public Date getOpTime() { return opTime; }
    public void setOpTime(Date opTime) { this.opTime = opTime; }
    public Long getUserID() { return userID; }
    public void setUserID(Long userID) { this.userID = userID; }
    public Long getAssignUserID() { return assignUserID; }
    public void setAssignUserID(Long assignUserID) { this.assignUserID = assignUserID; }
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
    public int getOperateType() { return operateType; }
    public void setOperateType(int operateType) { this.operateType = operateType; }
    public int getOperate() { return operate; }
    public void setOperate(int operate) { this.operate = operate; }
    public Long getGroupID() { return groupID; }
    public void setGroupID(Long groupID) { this.groupID = groupID; }
    public boolean isStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
}
