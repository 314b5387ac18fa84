// Stand-in for the game's order server (not rebuilt): takes each order posted to it, prints it,
// and answers {"error":0,"order_id":"<a new id>"}. Start: java -cp target/classes orderserver.OrderServer [port]
package orderserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OrderServer {
    private final HttpServer server;
    /** The orders posted so far: order id to the posted body. */
    public final Map<String, String> orders = new ConcurrentHashMap<>();

    public OrderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String order = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String orderId = UUID.randomUUID().toString();
            System.out.println("order " + orderId + " " + order);
            orders.put(orderId, order);
            byte[] answer = ("{\"error\":0,\"order_id\":\"" + orderId + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        OrderServer server = new OrderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("order server at " + server.url());
    }
}
