/*
 * Serializable bean holding the name of a gray feature scheme and its begin and end dates. It has
 * setters for all three fields, a no-arg constructor and one that sets all fields.
 */
package kd.bos.license.pojo.gray;

import java.io.Serializable;
import java.util.Date;

/** The tenant's gray licence of one feature scheme: its period. */
public class GrayFeature implements Serializable {

    private static final long serialVersionUID = 1L;

    private String featureScheme;
    private Date beginDate;
    /**
     * Nothing here checks that endDate comes after beginDate. Both dates are null after the no-arg
     * constructor.
     */
    private Date endDate;

    public GrayFeature() {
    }

    public GrayFeature(String featureScheme, Date beginDate, Date endDate) {
        this.featureScheme = featureScheme;
        // The Date objects are stored as given, not copied, so a later change to the caller's Date
        // also changes this period.
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public String getFeatureScheme() { return featureScheme; }
    public void setFeatureScheme(String featureScheme) { this.featureScheme = featureScheme; }
    public Date getBeginDate() { return beginDate; }
    public void setBeginDate(Date beginDate) { this.beginDate = beginDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
}
