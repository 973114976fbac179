/* Stand-in for the platform, compile-only: calls a service of another app. */
package kd.bos.service;

public interface DispatchService {

    Object invoke(String factory, String serviceName, String methodName, Object[] args);
}
