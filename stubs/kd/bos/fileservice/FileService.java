/* Stand-in for the platform: the attachment file service, storing files under the stand-in file root. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileService {

    /** Stores the item's stream at the file root plus the item's path and returns that path. */
    public String upload(FileItem item) {
        try {
            Path file = Path.of(getRealPath(item.getPath()));
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a zip of every file of every dir, entry "dirName/fileName". */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File file : dir.getFiles()) {
                    zip.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
                    Files.copy(Path.of(getRealPath(file.getUrl())), zip);
                    zip.closeEntry();
                }
            }
            zip.finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The local path of a stored file; this service also stands in for the file service extension. */
    public String getRealPath(String path) {
        return Path.of(FileServiceFactory.getRoot().toString(), path).toString();
    }
}
