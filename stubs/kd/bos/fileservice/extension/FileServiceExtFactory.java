/* Stand-in for the platform: the file service extension, answered by the attachment file service stand-in. */
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class FileServiceExtFactory {

    public static FileService getAttachFileServiceExt() {
        return FileServiceFactory.getAttachmentFileService();
    }
}
