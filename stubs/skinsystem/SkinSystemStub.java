// Stand-in for the prideno.by skin system (http://skinsystem.prideno.by), which can't be reached here:
// a loopback HTTP server that answers GET /textures/NAME for the players it is given.
package skinsystem;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class SkinSystemStub {
    private static final String TEXTURES_PATH = "/textures/";

    private final Map<String, String> hashByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final HttpServer server;

    public SkinSystemStub(final int port, final Map<String, String> hashByName) throws IOException {
        this.hashByName.putAll(hashByName);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(TEXTURES_PATH, this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(final HttpExchange exchange) throws IOException {
        final String name = StringUtils.substringAfter(exchange.getRequestURI().getPath(), TEXTURES_PATH);
        final String hash = hashByName.get(name);
        final String url = hash == null
                ? "http://skins.minecraft.net/MinecraftSkins/" + name + ".png"
                : "http://skinsystem.prideno.by/storage/skins/" + hash + ".png";
        final byte[] body = new Gson().toJson(ImmutableMap.of("SKIN", ImmutableMap.of("url", url, "hash", hash == null ? name : hash)))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Arguments: the port, then each player as NAME=HASH.
     */
    public static void main(final String[] args) throws IOException {
        final Map<String, String> players = new TreeMap<>();
        for (int i = 1; i < args.length; i++) {
            players.put(StringUtils.substringBefore(args[i], "="), StringUtils.substringAfter(args[i], "="));
        }
        final SkinSystemStub stub = new SkinSystemStub(Integer.parseInt(args[0]), players);
        System.out.println("Skin system stand-in on 127.0.0.1:" + stub.getPort() + " holding " + players);
    }
}
