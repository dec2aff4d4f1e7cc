/*
 * Pairs an id with a message; ILicenseService.addUserGroupById and deleteUserGroupById return
 * lists of these, and the no-argument constructor leaves both null.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

/** A user (id) whose licence change failed, with the reason. */
public class LicenseError implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String msg;

    public LicenseError() {
    }

    public LicenseError(Long id, String msg) {
        this.id = id;
        this.msg = msg;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
