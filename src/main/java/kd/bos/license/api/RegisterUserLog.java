/*
 * Holds one registered-user log entry for ILicenseService.addLog: operation name, description,
 * time and user id.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

public class RegisterUserLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Spelled optName, unlike opDescription and opTime; the accessors follow the field names.
     */
    private String optName;
    private String opDescription;
    private Date opTime;
    private Long userID;

    public RegisterUserLog() {
    }

    /**
     * Sets all four fields; the no-argument constructor leaves them null for the setters to fill.
     */
    public RegisterUserLog(String optName, String opDescription, Date opTime, Long userID) {
        this.optName = optName;
        this.opDescription = opDescription;
        this.opTime = opTime;
        this.userID = userID;
    }

    public String getOptName() { return optName; }
    public void setOptName(String optName) { this.optName = optName; }
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
    public Date getOpTime() { return opTime; }
    public void setOpTime(Date opTime) { this.opTime = opTime; }
    public Long getUserID() { return userID; }
    public void setUserID(Long userID) { this.userID = userID; }
}
