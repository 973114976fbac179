/* Stand-in for the platform: URLs of stored files, as file: URLs under the stand-in file root. */
package kd.bos.url;

import java.nio.file.Path;

import kd.bos.fileservice.FileServiceFactory;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return Path.of(FileServiceFactory.getAttachmentFileService().getRealPath(path)).toUri().toString();
    }
}
