/*
 * Serializable bean naming a gray feature scheme by number and name. Only the name can be changed
 * after construction.
 */
package kd.bos.license.bean.gray;

import java.io.Serializable;

/** A gray (trial) feature scheme: number and name. */
public class GrayFeatureScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There is no setter for this field, so only the two-argument constructor sets it. The no-arg
     * constructor leaves it null.
     */
    private String number;
    private String name;

    public GrayFeatureScheme() {
    }

    public GrayFeatureScheme(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() { return number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
