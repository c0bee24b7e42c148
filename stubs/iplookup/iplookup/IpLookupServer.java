package iplookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the IP lookup service behind http://pv.sohu.com/cityjson?ie=utf-8, which can't be
 * reached here. It listens on a loopback port and answers every GET in that service's format:
 * cip is the address the request came from, cid and cname are the region code and city it was
 * started with. It holds no address database. Point the JVM's http.proxyHost and http.proxyPort
 * at it and the unchanged URL reaches it.
 */
public final class IpLookupServer {
    private final HttpServer server;

    public IpLookupServer(final String cityCode, final String city) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
                byte[] body = ("var returnCitySN = {\"cip\": \"" + caller + "\", \"cid\": \"" + cityCode
                        + "\", \"cname\": \"" + city + "\"};").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html;charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
