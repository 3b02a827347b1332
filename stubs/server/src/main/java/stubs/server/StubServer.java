package stubs.server;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server for the servers the app calls at fixed URLs. The app's JVMs resolve those hosts
 * to 127.0.0.1 through stubs/hosts and trust this server's self-signed certificate.
 * <ul>
 * <li>HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, dispatching on the Host header to one
 * handler per host (see {@link #HOSTS}); a host without a handler gets 404.</li>
 * <li>GreenMail on IMAPS 993 and SMTPS 465 (imap.gmail.com, smtp.gmail.com) with the same
 * certificate, given by the greenmail.tls.* system properties.</li>
 * </ul>
 * Prints "READY &lt;pid&gt;" once every listener is up, then serves until the process is killed.
 */
public class StubServer {

    /** One handler per stubbed host, keyed by host name (lower case, no port). */
    static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    static {
        HOSTS.put("notes-service.example", new NotesServiceHandler());
        SpreadsheetsHandler spreadsheets = new SpreadsheetsHandler();
        HOSTS.put("spreadsheets.google.com", spreadsheets);
        HOSTS.put("docs.google.com", new DocsHandler(spreadsheets));
        HOSTS.put("picasaweb.google.com", new PicasaHandler());
        HOSTS.put("www.googleapis.com", new TasksHandler());
        HOSTS.put("graph.facebook.com", new FacebookGraphHandler());
        HOSTS.put("api.twitter.com", new TwitterHandler());
        HOSTS.put("api.vk.com", new VkApiHandler());
    }

    public static void main(String[] args) throws Exception {
        String keyStoreFile = System.getProperty("greenmail.tls.keystore.file");
        char[] password = System.getProperty("greenmail.tls.keystore.password").toCharArray();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStoreFile, password)));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)});
        mail.start();
        addMailUsers(mail, System.getProperty("stub.mail.users", ""));

        System.out.println("READY " + ProcessHandle.current().pid());
        System.out.flush();
        Thread.currentThread().join();
    }

    /**
     * Mail accounts from the setting stub.mail.users: "address:password" pairs separated by
     * commas; each logs in with its address.
     */
    static void addMailUsers(GreenMail mail, String users) {
        for (String user : users.split(",")) {
            int colon = user.indexOf(':');
            if (colon > 0) {
                String address = user.substring(0, colon).trim();
                mail.setUser(address, address, user.substring(colon + 1));
            }
        }
    }

    static SSLContext sslContext(String keyStoreFile, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            System.out.println(exchange.getRequestMethod() + " " + host + " " + exchange.getRequestURI());
            HttpHandler handler = HOSTS.get(host);
            if (handler == null) {
                Http.send(exchange, 404, "text/plain", "No stand-in for host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Http.send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }
}
