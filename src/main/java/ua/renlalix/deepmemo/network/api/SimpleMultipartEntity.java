/*
 * Builds a multipart/form-data request body with one part per file. addPart checks each file and
 * keeps its header bytes together with the File, writeTo streams header, file bytes and CRLF for
 * each part and then the closing boundary, and getContentLength adds up the same pieces. The
 * boundary is picked at random once, in the constructor, and getContentType, every part header and
 * the closing line all use it, so the three must agree.
 */
package ua.renlalix.deepmemo.network.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data request body with one part per added file. Files are read when the body
 * is written, so the entity can be sent more than once.
 */
public class SimpleMultipartEntity implements HttpEntity {

    private static final String CRLF = "\r\n";

    /**
     * Boundary alphabet of dash, underscore, digits and ASCII letters, so the boundary needs no
     * quoting in the Content-Type header.
     */
    private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();

    private final String boundary;

    private final List<Part> parts = new ArrayList<Part>();

    private static class Part {
        final byte[] header;
        final File file;

        Part(byte[] header, File file) {
            this.header = header;
            this.file = file;
        }
    }

    public SimpleMultipartEntity() {
        StringBuilder buf = new StringBuilder();
        Random rand = new Random();
        // Thirty random characters make it very unlikely that the boundary string also appears
        // inside a file's bytes, which would cut the part short.
        for (int i = 0; i < 30; i++) {
            buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        boundary = buf.toString();
    }

    /**
     * Adds the file as a form field named key. A null mime is sent as application/octet-stream.
     *
     * @throws FileNotFoundException when the file is missing or unreadable
     */
    public void addPart(String key, File file, String mime) throws FileNotFoundException {
        // Checked when the part is added; the file is read only later, in writeTo, so it must
        // still exist and keep its size until then.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        String header = "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"" + CRLF
                + "Content-Type: " + (mime != null ? mime : "application/octet-stream") + CRLF
                + "Content-Transfer-Encoding: binary" + CRLF + CRLF;
        parts.add(new Part(utf8(header), file));
    }

    private byte[] getClosing() {
        return utf8("--" + boundary + "--" + CRLF);
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public long getContentLength() {
        long length = getClosing().length;
        for (Part part : parts) {
            // Per part this is the header bytes, the file bytes and the 2-byte CRLF written after
            // the file. For example, a 150-byte header with a 1000-byte file gives 1152, and the
            // closing line adds 36 more: two dashes, 30 boundary characters, two dashes and CRLF.
            // The total must equal what writeTo emits, because isChunked returns false and this
            // value is sent as Content-Length.
            length += part.header.length + part.file.length() + CRLF.length();
        }
        return length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (Part part : parts) {
            out.write(part.header);
            // Opens each file again on every call, which is why the entity can be written more
            // than once and isRepeatable returns true.
            InputStream in = new FileInputStream(part.file);
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Ends the file data before the next part's boundary or the closing line.
            out.write(utf8(CRLF));
        }
        out.write(getClosing());
        out.flush();
    }

    @Override
    public InputStream getContent() throws IOException {
        // Buffers the whole body in memory, so large files cost as much heap as their size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public void consumeContent() throws IOException {
    }
}
