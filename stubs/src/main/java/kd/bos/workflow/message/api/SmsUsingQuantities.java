// Stand-in for the platform: the message centre's SMS usage summary.
package kd.bos.workflow.message.api;

public class SmsUsingQuantities {
    private final Long successSum;

    public SmsUsingQuantities(Long successSum) {
        this.successSum = successSum;
    }

    public Long getSuccessSum() {
        return successSum;
    }
}
