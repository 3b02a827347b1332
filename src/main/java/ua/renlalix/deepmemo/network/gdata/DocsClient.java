/*
 * Talks to the Google Documents List feeds over HTTP. It lists the root feed, finds and creates
 * folders, creates and uploads documents, runs OCR on images, exports document text and deletes
 * documents. A client comes from one of three static factories, and each factory fixes how the
 * Authorization header is made. Each method builds its requests from the shared transport's
 * factory and adds the base class's default headers to its first or only request. Requests whose
 * replies are parsed into model types also get one Atom parser that every instance shares.
 */
package ua.renlalix.deepmemo.network.gdata;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.MultipartRelatedContent;
import com.google.api.client.http.xml.atom.AtomContent;
import com.google.api.client.http.xml.atom.AtomParser;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import ua.renlalix.deepmemo.network.gdata.model.DocumentEntry;
import ua.renlalix.deepmemo.network.gdata.model.DocumentsFeed;
import ua.renlalix.deepmemo.network.gdata.model.Entry;
import ua.renlalix.deepmemo.network.gdata.model.FileEntry;
import ua.renlalix.deepmemo.network.gdata.model.FolderEntry;
import ua.renlalix.deepmemo.network.gdata.model.FoldersFeed;

public class DocsClient extends GDataClient {

	/**
	 * Auth token type given to ClientLogin through the base class, so client-login tokens are
	 * issued for this service.
	 */
	private static final String SERVICE = "writely";

	private static final String DEFAULT_URL = "https://docs.google.com/feeds/default/private/full";

	public static final String SCOPE = "oauth2:https://docs.google.com/feeds/";

	/**
	 * The same dictionary serializes outgoing Atom entries and configures the parser that reads
	 * replies.
	 */
	public static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
			.set("", "http://www.w3.org/2005/Atom")
			.set("app", "http://www.w3.org/2007/app")
			.set("batch", "http://schemas.google.com/gdata/batch")
			.set("docs", "http://schemas.google.com/docs/2007")
			.set("gAcl", "http://schemas.google.com/acl/2007")
			.set("gd", "http://schemas.google.com/g/2005")
			.set("openSearch", "http://a9.com/-/spec/opensearch/1.1/")
			.set("xml", "http://www.w3.org/XML/1998/namespace");

	/**
	 * Static and created lazily on first use, so every DocsClient instance reuses one parser.
	 */
	private static AtomParser parser;

	/**
	 * Logs in during construction, so a failed login throws IOException and no client is returned.
	 */
	private DocsClient(String application, String user, String password)
			throws IOException {
		super(application, SERVICE);
		clientlogin(user, password);
	}

	/**
	 * Leaves the auth header unset; the factories fill it in before handing the client out.
	 */
	private DocsClient(String application) {
		super(application, SERVICE);
	}

	/**
	 * Uses a ready-made Authorization header value as given, without contacting the login service.
	 */
	public static DocsClient createByAuthHeader(String authHeader,
			String application) {
		DocsClient docsClient = new DocsClient(application);
		docsClient.setAuthTokenHeader(authHeader);
		return docsClient;
	}

	/**
	 * Passes a null application, so addDefaultHeaders sends no User-Agent for this client; the
	 * header becomes "OAuth " followed by the token.
	 */
	public static DocsClient createByOauthToken(String oauthToken) {
		DocsClient docsClient = new DocsClient(null);
		docsClient.setOauthToken(oauthToken);
		return docsClient;
	}

	public static DocsClient createByClientLogin(String application,
			String user, String password) throws IOException {
		return new DocsClient(application, user, password);
	}

	private AtomParser getParser() {
		if (parser == null) {
			parser = new AtomParser(DICTIONARY);
		}
		return parser;
	}

	/**
	 * The parser must be added before execute so the reply can be parsed into DocumentsFeed.
	 */
	public DocumentsFeed getDocumentListInRoot() throws IOException {
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		HttpRequest req = requestFactory.buildGetRequest(new GenericUrl(
				DEFAULT_URL));
		addDefaultHeders(req);
		req.addParser(getParser());
		return req.execute().parseAs(DocumentsFeed.class);
	}

	public FolderEntry getFolderByTitle(String title) throws IOException {
		FolderEntry result = null;
		// The title is URL-encoded so spaces or '&' cannot break the query string, and the loop
		// below keeps only entries whose title equals it exactly.
		String encodedTitle = URLEncoder.encode(title, "UTF-8");

		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		HttpRequest req = requestFactory
				.buildGetRequest(new GenericUrl(
						"https://docs.google.com/feeds/default/private/full/-/folder?title="
								+ encodedTitle + "&showfolders=true"));
		addDefaultHeders(req);
		req.addParser(getParser());
		FoldersFeed feed = req.execute().parseAs(FoldersFeed.class);
		// When several folders match exactly, each later one overwrites the earlier, so the last
		// match is returned; null means none matched.
		for (FolderEntry entry : feed.getEntries()) {
			if (title.equals(entry.getTitle())) {
				result = entry;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getFolderByTitle, scoped to one folder's contents; folderUrl is concatenated
	 * directly, e.g. "X" gives "X/contents/-/folder?title=...".
	 */
	public FolderEntry getSubFolderByTitle(String title, String folderUrl)
			throws IOException {
		FolderEntry result = null;
		String encodedTitle = URLEncoder.encode(title, "UTF-8");

		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		HttpRequest req = requestFactory.buildGetRequest(new GenericUrl(
				folderUrl + "/contents/-/folder?title=" + encodedTitle
						+ "&showfolders=true"));
		addDefaultHeders(req);
		req.addParser(getParser());
		FoldersFeed feed = req.execute().parseAs(FoldersFeed.class);
		for (FolderEntry entry : feed.getEntries()) {
			if (title.equals(entry.getTitle())) {
				result = entry;
			}
		}
		return result;
	}

	/**
	 * Posts the folder entry to the default feed rather than under a folder URL, and parses the
	 * server's reply as the new FolderEntry.
	 */
	public FolderEntry createFolder(FolderEntry folder) throws IOException {
		AtomContent content = AtomContent.forEntry(DICTIONARY, folder);
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		HttpRequest req = requestFactory.buildPostRequest(new GenericUrl(
				DEFAULT_URL), content);
		addDefaultHeders(req);
		req.addParser(getParser());
		return req.execute().parseAs(FolderEntry.class);
	}

	/**
	 * Posting to folderUrl + "/contents" creates the new folder inside that folder.
	 */
	public FolderEntry createSubFolder(FolderEntry folder, String folderUrl)
			throws IOException {
		AtomContent content = AtomContent.forEntry(DICTIONARY, folder);
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		HttpRequest req = requestFactory.buildPostRequest(new GenericUrl(
				folderUrl + "/contents"), content);
		addDefaultHeders(req);
		req.addParser(getParser());
		return req.execute().parseAs(FolderEntry.class);
	}

	/**
	 * Two-step resumable upload. The first POST sends only Atom metadata, with the real content's
	 * type and byte length in X-Upload headers, and the server answers with a session URL in
	 * Location. The second request PUTs the file bytes to that URL and parses the reply as type.
	 */
	public <T extends Entry> T uploadFile(File file, String contentType,
			String resumableUploadLink, Class<T> type) throws IOException {
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		FileEntry fileEntry = new FileEntry();
		fileEntry.setTitle(file.getName());

		// "?convert=false" is appended with '?', so resumableUploadLink is expected to carry no
		// query string of its own.
		HttpRequest req = requestFactory.buildPostRequest(new GenericUrl(
				resumableUploadLink + "?convert=false"),
				AtomContent.forEntry(DICTIONARY, fileEntry));
		addDefaultHeders(req);
		req.getHeaders().put("X-Upload-Content-Type", contentType);
		req.getHeaders().put("X-Upload-Content-Length",
				Long.toString(file.length()));
		req.getHeaders().put("Slug", file.getName());

		HttpResponse resp = req.execute();
		// This session URL from the first reply is the only link between the two requests.
		String location = (String) resp.getHeaders().get("Location");

		req = requestFactory.buildPutRequest(new GenericUrl(location),
				new FileContent(contentType, file));
		req.addParser(getParser());
		return req.execute().parseAs(type);
	}

	/**
	 * Stream variant of uploadFile: the caller supplies title and length because a stream carries
	 * neither. The length is declared in X-Upload-Content-Length before any byte is read, and no
	 * convert=false is added to the link.
	 */
	public <T extends Entry> T upload(InputStream inputStream, String title,
			long length, String contentType, String resumableUploadLink,
			Class<T> type) throws IOException {
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		FileEntry fileEntry = new FileEntry();
		fileEntry.setTitle(title);

		HttpRequest req = requestFactory.buildPostRequest(new GenericUrl(
				resumableUploadLink), AtomContent.forEntry(DICTIONARY,
				fileEntry));
		addDefaultHeders(req);
		req.getHeaders().put("X-Upload-Content-Type", contentType);
		req.getHeaders().put("X-Upload-Content-Length", Long.toString(length));
		req.getHeaders().put("Slug", title);

		HttpResponse resp = req.execute();
		String location = (String) resp.getHeaders().get("Location");

		req = requestFactory.buildPutRequest(new GenericUrl(location),
				new InputStreamContent(contentType, inputStream));
		req.addParser(getParser());
		return req.execute().parseAs(type);
	}

	/**
	 * Sends the Atom entry and the document body as one multipart/related POST, metadata part
	 * first, into the folder's contents feed.
	 */
	public <T extends Entry> T createDocumentInFolder(T entry,
			HttpContent content, FolderEntry folder, Class<T> type)
			throws IOException {
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		MultipartRelatedContent relatedContent = new MultipartRelatedContent(
				AtomContent.forEntry(DICTIONARY, entry), content);
		// Builds the folder URL from the id suffix, e.g. an id ending "folder%3Aabc" gives
		// ".../full/folder:abc/contents"; an id with no colon throws IOException.
		HttpRequest req = requestFactory.buildPostRequest(
				new GenericUrl(
						"https://docs.google.com/feeds/default/private/full/"
								+ "folder:" + getResourceIdSuffix(folder.getId())
								+ "/contents"), relatedContent);
		addDefaultHeders(req);
		req.addParser(getParser());
		return req.execute().parseAs(type);
	}

	/**
	 * Like createDocumentInFolder but posts only the Atom entry, so the document is created with
	 * no body.
	 */
	public <T extends Entry> T createEmptyDocumentInFolder(T entry,
			FolderEntry folder, Class<T> type) throws IOException {
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		HttpRequest req = requestFactory.buildPostRequest(
				new GenericUrl(
						"https://docs.google.com/feeds/default/private/full/"
								+ "folder:" + getResourceIdSuffix(folder.getId())
								+ "/contents"), AtomContent.forEntry(
						DICTIONARY, entry));
		addDefaultHeders(req);
		req.addParser(getParser());
		return req.execute().parseAs(type);
	}

	/**
	 * The file is always labelled image/jpeg; the OCR flag and the language code are query
	 * parameters, and lang is placed in the URL as given.
	 */
	public DocumentEntry createOCRDocument(File file, String lang)
			throws IOException {
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		FileContent content = new FileContent("image/jpeg", file);

		HttpRequest req = requestFactory
				.buildPostRequest(
						new GenericUrl(
								"https://docs.google.com/feeds/default/private/full?ocr=true&ocr-language="
										+ lang), content);
		addDefaultHeders(req);
		// Fixed Slug, so every OCR upload is titled "ocr_file".
		req.getHeaders().put("Slug", "ocr_file");
		req.addParser(getParser());
		return req.execute().parseAs(DocumentEntry.class);
	}

	/**
	 * Returns the exported body as one string, with contentType passed as exportFormat; docID
	 * comes from the self link, e.g. a link ending "document%3Aabc" gives docID=abc.
	 */
	public String readDocument(DocumentEntry doc, String contentType)
			throws IOException {
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		HttpRequest req = requestFactory.buildGetRequest(new GenericUrl(
				"https://docs.google.com/feeds/download/documents/Export?docID="
						+ getResourceIdSuffix(doc.getSelfLink())
						+ "&exportFormat=" + contentType));
		addDefaultHeders(req);
		return req.execute().parseAsString();
	}

	public void deleteDocument(DocumentEntry doc) throws IOException {
		HttpRequestFactory requestFactory = getTransport()
				.createRequestFactory();
		HttpRequest req = requestFactory.buildDeleteRequest(new GenericUrl(doc
				.getEditLink() + "?delete=true"));
		addDefaultHeders(req);
		// If-Match "*" lets the delete proceed whatever the entry's current ETag is.
		req.getHeaders().set("If-Match", "*");
		req.execute();
	}

	private String getResourceIdSuffix(String resourceId) throws IOException {
		String suffix;
		if (resourceId.indexOf("%3A") != -1) {
			suffix = resourceId.substring(resourceId.lastIndexOf("%3A") + 3);
		} else if (resourceId.indexOf(":") != -1) {
			suffix = resourceId.substring(resourceId.lastIndexOf(":") + 1);
		} else {
			throw new IOException("Bad resourceId");
		}
		return suffix;
	}

}
