/*
 * Drives DocsClient.createFolder against a mocked HTTP transport and checks the Atom entry it
 * posts and how it parses the reply. The mock is planted by reflection in GDataClient's static
 * transport field, so every client built during the test uses it. The field is reset to null after
 * each test so later tests do not inherit it. The mock's execute records the request URL and body
 * in fields, which are checked after createFolder returns.
 */
package ua.renlalix.deepmemo.network.gdata;

import static org.junit.Assert.assertEquals;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import ua.renlalix.deepmemo.network.gdata.model.FolderEntry;

public class DocsClientTest {

    /**
     * Written by the mock request's execute and read by the assertions afterwards; it stays null
     * if no POST was made.
     */
    private String sentUrl;
    private String sentBody;

    @After
    public void resetTransport() throws Exception {
        setSharedTransport(null);
    }

    /**
     * transport is a private static field, so setAccessible is needed, and set is given null as
     * the instance.
     */
    private static void setSharedTransport(HttpTransport transport) throws Exception {
        Field field = GDataClient.class.getDeclaredField("transport");
        field.setAccessible(true);
        field.set(null, transport);
    }

    @Test
    public void createFolderPostsFolderKindEntryAndReadsReply() throws Exception {
        // Only buildPostRequest is overridden, so the test relies on createFolder issuing a POST.
        setSharedTransport(new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildPostRequest(final String url) {
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public LowLevelHttpResponse execute() throws IOException {
                        sentUrl = url;
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        // getContent is the serialized body the client attached, so writing it out
                        // captures exactly what would be sent.
                        getContent().writeTo(body);
                        sentBody = body.toString("UTF-8");
                        // The reply carries an id and a self link, and the assertions below check
                        // that both are parsed into the returned FolderEntry.
                        return new MockLowLevelHttpResponse()
                                .setContentType("application/atom+xml")
                                .setContent("<entry xmlns='http://www.w3.org/2005/Atom'>"
                                        + "<id>https://docs.google.com/feeds/id/folder%3A0B12</id>"
                                        + "<title>deepmemo</title>"
                                        + "<link rel='self' href='https://docs.google.com/feeds/default/private/full/folder%3A0B12'/>"
                                        + "</entry>");
                    }
                };
            }
        });
        FolderEntry folder = new FolderEntry();
        folder.setTitle("deepmemo");

        FolderEntry created = DocsClient.createByOauthToken("token").createFolder(folder);

        // The folder is posted to the feed root, not to any folder's own URL.
        assertEquals("https://docs.google.com/feeds/default/private/full", sentUrl);
        // The body must carry the folder-kind category before the title, and it is compared byte
        // for byte, including the XML declaration and the quoting of attributes.
        assertEquals("<?xml version='1.0' encoding='UTF-8' ?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<category scheme=\"http://schemas.google.com/g/2005#kind\" "
                + "term=\"http://schemas.google.com/docs/2007#folder\" />"
                + "<title>deepmemo</title></entry>", sentBody);
        assertEquals("https://docs.google.com/feeds/id/folder%3A0B12", created.getId());
        assertEquals("https://docs.google.com/feeds/default/private/full/folder%3A0B12", created.getSelfLink());
    }
}
