// Stand-in for the platform: the second service registry entry point; same registrations as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {
    public static Object getService(Class<?> type) {
        return ServiceFactory.getService(type);
    }
}
