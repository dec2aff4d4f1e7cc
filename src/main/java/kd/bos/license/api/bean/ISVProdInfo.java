/*
 * Holds one ISV product reference by its number, settable through the constructor or setter; the
 * no-argument form leaves it null.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

public class ISVProdInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String isvNumber;

    public ISVProdInfo() {
    }

    public ISVProdInfo(String isvNumber) {
        this.isvNumber = isvNumber;
    }

    public String getIsvNumber() { return isvNumber; }
    public void setIsvNumber(String isvNumber) { this.isvNumber = isvNumber; }
}
