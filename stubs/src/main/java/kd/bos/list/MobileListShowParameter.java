// Stand-in for the platform: the parameters of a list page opened on a mobile client.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
