// Stand-in for the platform: the parameters of a form page opened on a mobile client.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
