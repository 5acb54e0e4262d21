/*
 * Stand-in mail endpoint: a small HTTP server on loopback that takes the form posts MailSender
 * sends to its fixed mail host. Start.java points the code's host at it through the JVM's
 * http.proxyHost/http.proxyPort settings. Each posted mail is stored as mail-NNNN.txt in the
 * mailbox folder (system property mbook.mailbox), and the reply is "1", the body MailSender
 * reads as success.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MailEndpoint implements HttpHandler {
    private int count;

    /** Starts the endpoint on a free loopback port and returns the port. */
    public static int start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new MailEndpoint());
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] reply = "0".getBytes("UTF-8");
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            File mailbox = new File(System.getProperty("mbook.mailbox", "target/host/mail"));
            mailbox.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(mailbox, String.format("mail-%04d.txt", ++count)));
            try {
                out.write(("url: " + exchange.getRequestURI() + "\n\n").getBytes("UTF-8"));
                body.writeTo(out);
            } finally {
                out.close();
            }
            reply = "1".getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
