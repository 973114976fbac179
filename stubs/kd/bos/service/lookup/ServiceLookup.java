/* Stand-in for the platform, compile-only: finds the services of other apps (none here). */
package kd.bos.service.lookup;

public class ServiceLookup {

    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static Object lookup(Class<?> serviceClass, String appId) {
        throw new UnsupportedOperationException("no app services here");
    }
}
