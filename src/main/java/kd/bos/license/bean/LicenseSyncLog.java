/*
 * Serializable bean for one sync run that gathers its LicenseSyncDetailLog rows. Operation date
 * and operator are filled when the object is constructed, and the setters can overwrite them. The
 * list of rows is never left null by setLogs.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;

/** One registration/sync run with its detail rows; filled with the current user and time. */
public class LicenseSyncLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long pkId;
    private String operation;
    private String description;
    /**
     * Set when the object is constructed, so it records creation time, not save time, unless
     * setOperationDate replaces it.
     */
    private Date operationDate = new Date();
    /**
     * Read from RequestContext.get() during construction, so building a LicenseSyncLog needs a
     * current request context.
     */
    private Long operator = RequestContext.get().getCurrUserId();
    private boolean success;
    private String compare;
    /**
     * Starts as an empty list, so rows can be added through getLogs() on a new object.
     */
    private List<LicenseSyncDetailLog> logs = new ArrayList<>();

    public Long getPkId() { return pkId; }
    public void setPkId(Long pkId) { this.pkId = pkId; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getOperationDate() { return operationDate; }
    public void setOperationDate(Date operationDate) { this.operationDate = operationDate; }
    public Long getOperator() { return operator; }
    public void setOperator(Long operator) { this.operator = operator; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getCompare() { return compare; }
    public void setCompare(String compare) { this.compare = compare; }
    public List<LicenseSyncDetailLog> getLogs() { return logs; }
    /**
     * A null argument is replaced by a new empty list, so getLogs does not return null after this
     * call. Any other list is stored itself, not copied, so later changes to it show here.
     */
    public void setLogs(List<LicenseSyncDetailLog> logs) { this.logs = logs == null ? new ArrayList<>() : logs; }
}
