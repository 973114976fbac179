/* Stand-in for the platform: string utilities, handed on to commons-lang3. */
package kd.bos.orm.util;

import java.nio.file.Path;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static String getFilename(String path) {
        return Path.of(path).getFileName().toString();
    }
}
