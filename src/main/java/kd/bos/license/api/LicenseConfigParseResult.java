package kd.bos.license.api;

import java.io.Serializable;

/** Outcome of parsing a licence control file: whether it was accepted, and why not. */
public class LicenseConfigParseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;

    public LicenseConfigParseResult() {
    }

    public LicenseConfigParseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
