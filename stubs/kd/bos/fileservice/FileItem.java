/* Stand-in for the platform: a file to upload. */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;

    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
