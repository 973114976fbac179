/* Stand-in for the platform: collection utilities, handed on to commons-lang3. */
package kd.bos.orm.util;

import org.apache.commons.lang3.ObjectUtils;

public class CollectionUtils extends ObjectUtils {
}
