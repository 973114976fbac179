/* Stand-in for the platform: script plugins' host objects; there is no script engine here. */
package kd.sdk.kingscript.host;

public class HostObjectUtil {

    public static Object getHostObject(Object scriptObject) {
        throw new UnsupportedOperationException("no script engine here");
    }
}
