package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in for ip-api.com's JSON lookup and the mirror's test file, sent a block a millisecond like
 * a network link: one HTTP server on 127.0.0.1 that start() sets as the JVM's HTTP proxy.
 */
public class StubServer {

    /** Bytes served for the test file, 10meg; tests may set fewer. */
    public static long fileSize = 10000000;

    private static HttpServer server;

    public static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json", exchange -> {
            InetAddress caller = exchange.getRemoteAddress().getAddress();
            // The reply holds only query and org, unlike the public lookup service, whose JSON
            // also carries status, country, isp and more.
            byte[] json = ("{\"query\":\"" + caller.getHostAddress() + "\",\"org\":\""
                    + caller.getCanonicalHostName() + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.createContext("/pub/test/", exchange -> {
            exchange.sendResponseHeaders(200, fileSize);
            OutputStream body = exchange.getResponseBody();
            byte[] block = new byte[65536];
            for (long left = fileSize; left > 0; left -= block.length) {
                body.write(block, 0, (int) Math.min(left, block.length));
                LockSupport.parkNanos(1000000);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops answering; the proxy settings stay, so the servers are then unreachable. */
    public static void stop() {
        server.stop(0);
    }
}
