/*
 * Checks the exact multipart body SimpleMultipartEntity writes for one file part, its Content-Type
 * header and declared length. A second test checks that naming a file that does not exist fails as
 * soon as addPart is called, before anything is written.
 */
package ua.renlalix.deepmemo.network.api;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleMultipartEntityTest {

    /**
     * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so
     * photo.jpg never carries over between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesOneFormDataPartPerFile() throws Exception {
        File file = tmp.newFile("photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("JPEGDATA".getBytes("UTF-8"));
        out.close();

        SimpleMultipartEntity entity = new SimpleMultipartEntity();
        entity.addPart("attachment", file, "image/jpeg");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);

        String contentType = entity.getContentType().getValue();
        // The boundary is whatever follows "boundary=" in the header, and 9 is the length of that
        // marker; for "multipart/form-data; boundary=abc" this yields "abc". The next assertion
        // then pins the rest of the header around it.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        assertEquals("multipart/form-data; boundary=" + boundary, contentType);
        // The part's bytes must be preceded by its boundary and headers and followed by CRLF, and
        // the body must end with the closing boundary that has two trailing dashes.
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"attachment\"; filename=\"photo.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n"
                + "JPEGDATA\r\n"
                + "--" + boundary + "--\r\n", body.toString("UTF-8"));
        // The declared content length must equal the number of bytes actually written to the
        // stream.
        assertEquals(body.size(), entity.getContentLength());
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsRejected() throws Exception {
        // Nothing is ever written at this path under the temporary root, so addPart itself must
        // throw FileNotFoundException.
        new SimpleMultipartEntity().addPart("attachment", new File(tmp.getRoot(), "gone.jpg"), "image/jpeg");
    }
}
