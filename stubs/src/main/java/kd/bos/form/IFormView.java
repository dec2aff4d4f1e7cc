// Stand-in for the platform: a form page's view, giving its services.
package kd.bos.form;

public interface IFormView {
    <T> T getService(Class<T> type);
}
