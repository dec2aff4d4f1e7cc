/*
 * Holds the state of a registered-user sync: its first seven fields follow, in order, the
 * arguments of ILicenseService.updateUploadRegUserProgress, and the last two the download and
 * update messages of setUploadRegUserMsg.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

public class SyncLicenseProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * For 5 users UpdateLicGroupUser passes 0 of 5 with inSync and inUpdate true at the start, and
     * 5 of 5 with isUpdateSuccess true after an accepted upload.
     */
    private boolean inSync;
    private int hasSyncNum;
    private int syncTotal;
    /**
     * Booleans whose field names start with is get accessors without a second is: isUpdateSuccess
     * and setUpdateSuccess, isDownloadSuccess and setDownloadSuccess.
     */
    private boolean isUpdateSuccess;
    private boolean isDownloadSuccess;
    private boolean inUpdate;
    private boolean inDownload;
    private String downloadMsg;
    private String updateMsg;

    public SyncLicenseProgressInfo() {
    }

    /**
     * Takes all nine values in field order; the no-argument constructor leaves flags false, counts
     * 0 and messages null.
     */
    public SyncLicenseProgressInfo(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
            boolean isDownloadSuccess, boolean inUpdate, boolean inDownload, String downloadMsg, String updateMsg) {
        this.inSync = inSync;
        this.hasSyncNum = hasSyncNum;
        this.syncTotal = syncTotal;
        this.isUpdateSuccess = isUpdateSuccess;
        this.isDownloadSuccess = isDownloadSuccess;
        this.inUpdate = inUpdate;
        this.inDownload = inDownload;
        this.downloadMsg = downloadMsg;
        this.updateMsg = updateMsg;
    }

    public boolean isInSync() { return inSync; }
    public void setInSync(boolean inSync) { this.inSync = inSync; }
    public int getHasSyncNum() { return hasSyncNum; }
    public void setHasSyncNum(int hasSyncNum) { this.hasSyncNum = hasSyncNum; }
    public int getSyncTotal() { return syncTotal; }
    public void setSyncTotal(int syncTotal) { this.syncTotal = syncTotal; }
    public boolean isUpdateSuccess() { return isUpdateSuccess; }
    public void setUpdateSuccess(boolean updateSuccess) { this.isUpdateSuccess = updateSuccess; }
    public boolean isDownloadSuccess() { return isDownloadSuccess; }
    public void setDownloadSuccess(boolean downloadSuccess) { this.isDownloadSuccess = downloadSuccess; }
    public boolean isInUpdate() { return inUpdate; }
    public void setInUpdate(boolean inUpdate) { this.inUpdate = inUpdate; }
    public boolean isInDownload() { return inDownload; }
    public void setInDownload(boolean inDownload) { this.inDownload = inDownload; }
    public String getDownloadMsg() { return downloadMsg; }
    public void setDownloadMsg(String downloadMsg) { this.downloadMsg = downloadMsg; }
    public String getUpdateMsg() { return updateMsg; }
    public void setUpdateMsg(String updateMsg) { this.updateMsg = updateMsg; }
}
