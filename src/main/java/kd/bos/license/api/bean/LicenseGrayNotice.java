/*
 * Holds a grey-licence notice as returned by ILicenseGrayService.getExpiringGrayFeatureNotice: its
 * type, an end date, a message and a title.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;
import java.util.Date;

public class LicenseGrayNotice implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Three kinds: NO_NOTICE, EXPIRED and UNEXPIRED; type is null until set, so a no-argument
     * instance has none of them.
     */
    public enum NoticeType { NO_NOTICE, EXPIRED, UNEXPIRED }

    private NoticeType type;
    private Date endDate;
    private String message;
    private String title;

    public LicenseGrayNotice() {
    }

    public LicenseGrayNotice(NoticeType type, Date endDate, String message, String title) {
        this.type = type;
        this.endDate = endDate;
        this.message = message;
        this.title = title;
    }

    public NoticeType getType() { return type; }
    public void setType(NoticeType type) { this.type = type; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
