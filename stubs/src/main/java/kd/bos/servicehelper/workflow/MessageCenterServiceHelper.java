// Stand-in for the platform: the message centre, counting through the ORM the host's table of SMS sends.
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.message.api.SmsUsingQuantities;

public class MessageCenterServiceHelper {
    public static SmsUsingQuantities getSmsUsingQuantitySummary() {
        long success = QueryServiceHelper.query("msg_smssend", "id", new QFilter[]{new QFilter("success", "=", "1")}).size();
        return new SmsUsingQuantities(success);
    }
}
