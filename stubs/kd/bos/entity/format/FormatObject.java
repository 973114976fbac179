/* Stand-in for the platform: the user's display format (kept, not applied here). */
package kd.bos.entity.format;

import java.io.Serializable;

public class FormatObject implements Serializable {
}
