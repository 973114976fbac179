/*
 * Stand-in for the platform: the file service factory. Files are kept under one local folder,
 * the system property bos.fileservice.root (default: report-export-files in java.io.tmpdir).
 */
package kd.bos.fileservice;

import java.nio.file.Path;

public class FileServiceFactory {

    private static final FileService attachmentFileService = new FileService();

    public static FileService getAttachmentFileService() {
        return attachmentFileService;
    }

    public static Path getRoot() {
        return Path.of(System.getProperty("bos.fileservice.root", Path.of(System.getProperty("java.io.tmpdir"), "report-export-files").toString()));
    }
}
