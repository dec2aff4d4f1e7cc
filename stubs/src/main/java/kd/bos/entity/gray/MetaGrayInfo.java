// Stand-in for the platform: one metadata object released to a gray group.
package kd.bos.entity.gray;

public class MetaGrayInfo {
    private final String number;

    public MetaGrayInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
