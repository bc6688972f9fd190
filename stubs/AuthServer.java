/*
 * Stand-in for the auth API server, a sign-in and licence server that can't be had here. It
 * listens on 127.0.0.1 only and refuses every request with HTTP 403 and an unsigned
 * {"ok":false,"message":...} body, so no login passes it. For each request it prints the method,
 * the path, whether a bearer token came, and the body.
 *
 * Run: java stubs/AuthServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AuthServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " bearer=" + (authorization != null && authorization.startsWith("Bearer "))
                    + " " + body);
            byte[] reply = "{\"ok\":false,\"message\":\"The stand-in auth server refuses every request\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in auth server on http://127.0.0.1:" + port);
    }
}
