/*
 * Holds one licence group's figures as returned by ILicenseService.getSubscribedGroupInfo: id,
 * name, type, and the total, used and remaining counts both as numbers and as strings.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

public class LicenseGroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String type;
    private long totalCount;
    private long usedCount;
    /**
     * Nothing here derives remainCount from totalCount and usedCount, or the strings from the
     * numbers; each is stored as set, so the producer keeps them in step, e.g. total 10 and used 4
     * with remain 6.
     */
    private long remainCount;
    /**
     * Read through isUDD and written through setUDD.
     */
    private boolean uDD;
    private String totalCountStr;
    private String usedCountStr;
    private String remainCountStr;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getTotalCount() { return totalCount; }
    public void setTotalCount(long totalCount) { this.totalCount = totalCount; }
    public long getUsedCount() { return usedCount; }
    public void setUsedCount(long usedCount) { this.usedCount = usedCount; }
    public long getRemainCount() { return remainCount; }
    public void setRemainCount(long remainCount) { this.remainCount = remainCount; }
    public boolean isUDD() { return uDD; }
    public void setUDD(boolean uDD) { this.uDD = uDD; }
    public String getTotalCountStr() { return totalCountStr; }
    public void setTotalCountStr(String totalCountStr) { this.totalCountStr = totalCountStr; }
    public String getUsedCountStr() { return usedCountStr; }
    public void setUsedCountStr(String usedCountStr) { this.usedCountStr = usedCountStr; }
    public String getRemainCountStr() { return remainCountStr; }
    public void setRemainCountStr(String remainCountStr) { this.remainCountStr = remainCountStr; }
}
