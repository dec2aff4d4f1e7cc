/*
 * Collects the outcome of one licence check as ordered message-and-level details under a trace id,
 * check time and checking user, along with the app and object checked and an optional cancel
 * message; addLog appends details and keeps equal ones once.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;

/** The messages of one licence check of one user on one form; filled with trace id, time and user. */
public class LicenseCheckLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Each instance gets a fresh random UUID, the current time and the current request's user id
     * when built, so these describe the moment and request of construction.
     */
    private String traceID = UUID.randomUUID().toString();
    private Date checkTime = new Date();
    private Long checkUserID = RequestContext.get().getCurrUserId();
    private String bizAppId;
    private String bizObjId;
    private String cancelMessage;
    /**
     * A LinkedHashSet keeps insertion order and, through LicenseCheckLogDetail.equals, drops a
     * repeat: adding ("denied", "error") twice leaves one entry.
     */
    private Set<LicenseCheckLogDetail> logs = new LinkedHashSet<>();

    public void addLog(String message, String level) {
        logs.add(new LicenseCheckLogDetail(message, level));
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTraceID() { return traceID; }
    public void setTraceID(String traceID) { this.traceID = traceID; }
    public Date getCheckTime() { return checkTime; }
    public void setCheckTime(Date checkTime) { this.checkTime = checkTime; }
    public Long getCheckUserID() { return checkUserID; }
    public void setCheckUserID(Long checkUserID) { this.checkUserID = checkUserID; }
    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getBizObjId() { return bizObjId; }
    public void setBizObjId(String bizObjId) { this.bizObjId = bizObjId; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
    public Set<LicenseCheckLogDetail> getLogs() { return logs; }
    /**
     * Null becomes an empty set; any other set is kept itself, not copied.
     */
    public void setLogs(Set<LicenseCheckLogDetail> logs) { this.logs = logs == null ? new LinkedHashSet<>() : logs; }
}
