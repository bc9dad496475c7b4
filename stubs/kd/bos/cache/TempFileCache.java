// Stand-in for the host platform's temporary file cache: files are written to a temp folder and named by a
// local file URL.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TempFileCache {
    /** Keeps the file (the timeout is not enforced) and returns its URL. */
    public String saveAsFullUrl(String fileName, byte[] data, int timeoutSeconds) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(fileName);
            Files.write(file, data);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Zips the files behind the URLs (each under its file name) into a new file and returns its URL. */
    public String compress(String zipName, String[] fileUrls, int timeoutSeconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String url : fileUrls) {
                Path file = Paths.get(URI.create(url));
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsFullUrl(zipName, bytes.toByteArray(), timeoutSeconds);
    }
}
