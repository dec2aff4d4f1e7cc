/*
 * Serializable pair of a user id and that user's index. It has a no-arg constructor and a
 * constructor that sets both.
 */
package kd.bos.license.bean;

import java.io.Serializable;

/** A user's bit index in the licence user bitmap (0 = none). */
public class UserIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    /**
     * Primitive int, so an object built with the no-arg constructor has index 0, the value the
     * class comment gives for none.
     */
    private int index;

    public UserIndex() {
    }

    public UserIndex(Long userId, int index) {
        this.userId = userId;
        this.index = index;
    }

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
}
