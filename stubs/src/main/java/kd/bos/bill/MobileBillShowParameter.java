// Stand-in for the platform: the parameters of a bill page opened on a mobile client.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
