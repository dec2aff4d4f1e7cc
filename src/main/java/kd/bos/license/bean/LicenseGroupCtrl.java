/*
 * Keeps three sets, group ids for the current and latest version and module names, none of which
 * is ever null: the field initializers start them empty and every setter, also used by the
 * constructor, swaps null for an empty set.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** The licence groups and modules that control one form of one app. */
public class LicenseGroupCtrl implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> curVersionGroups = new HashSet<>();
    private Set<Long> latestVersionGroups = new HashSet<>();
    private Set<String> modules = new HashSet<>();

    public LicenseGroupCtrl() {
    }

    /**
     * Goes through the setters so null arguments become empty sets; non-null sets are stored
     * themselves, so the caller's later changes show here.
     */
    public LicenseGroupCtrl(Set<Long> curVersionGroups, Set<Long> latestVersionGroups, Set<String> modules) {
        setCurVersionGroups(curVersionGroups);
        setLatestVersionGroups(latestVersionGroups);
        setModules(modules);
    }

    public Set<Long> getCurVersionGroups() { return curVersionGroups; }
    public void setCurVersionGroups(Set<Long> curVersionGroups) {
        this.curVersionGroups = curVersionGroups == null ? new HashSet<>() : curVersionGroups;
    }
    public Set<Long> getLatestVersionGroups() { return latestVersionGroups; }
    public void setLatestVersionGroups(Set<Long> latestVersionGroups) {
        this.latestVersionGroups = latestVersionGroups == null ? new HashSet<>() : latestVersionGroups;
    }
    public Set<String> getModules() { return modules; }
    public void setModules(Set<String> modules) {
        this.modules = modules == null ? new HashSet<>() : modules;
    }
}
