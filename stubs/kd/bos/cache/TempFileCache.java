/* Stand-in for the platform: the temporary file cache, storing files under the stand-in file root. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        try {
            Path file = FileServiceFactory.getRoot().resolve("tempfile").resolve(UUID.randomUUID().toString()).resolve(name);
            Files.createDirectories(file.getParent());
            Files.copy(in, file);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
