/*
 * Holds one message with its level as an entry in LicenseCheckLog's set.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Objects;

public class LicenseCheckLogDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private String level;

    public LicenseCheckLogDetail() {
    }

    public LicenseCheckLogDetail(String message, String level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }

    /**
     * Equality uses only message and level through Objects.equals, where two nulls match; this
     * lets LicenseCheckLog's set merge repeated entries, and a subclass instance can equal a plain
     * one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LicenseCheckLogDetail)) {
            return false;
        }
        LicenseCheckLogDetail that = (LicenseCheckLogDetail) o;
        return Objects.equals(message, that.message) && Objects.equals(level, that.level);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so hash-based sets stay consistent.
        return Objects.hash(message, level);
    }
}
