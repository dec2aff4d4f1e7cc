/*
 * Holds a product group's number, fixed by the constructor with no setter, and a valid flag that
 * starts false and can be changed.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

public class ProductGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private boolean valid;

    public ProductGroup() {
    }

    public ProductGroup(String number) {
        this.number = number;
    }

    public String getNumber() { return number; }
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
}
