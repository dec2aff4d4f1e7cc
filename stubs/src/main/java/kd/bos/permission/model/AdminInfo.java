// Stand-in for the platform: an administrator's info.
package kd.bos.permission.model;

public class AdminInfo {
    private Long userid;

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }
}
