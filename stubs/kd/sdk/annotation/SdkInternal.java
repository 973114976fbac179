/* Stand-in for the platform: marks members that are internal to the platform's SDK. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
