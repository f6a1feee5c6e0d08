// Stand-in for the app's backend server, which can't be had here: it serves the game pictures of
// a folder and records which games each device registered for notifications.
// Run: java stubs/backend/Backend.java stubs/pictures (on 127.0.0.1, port 80, as the app's URLs name none)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Backend {
	/** The games registered for notifications, by device id. */
	public static final Map<String, Set<String>> registered = new HashMap<>();

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/game_release/admin/app/webroot/img/game/superbig/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
			System.out.println("GET " + path);
			if (Files.isRegularFile(file)) {
				answer(exchange, 200, Files.readAllBytes(file));
			} else {
				answer(exchange, 404, "not found".getBytes());
			}
		});
		server.createContext("/game_release/notifiche_android/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] field = pair.split("=", 2);
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
			}
			String action = exchange.getRequestURI().getPath().replaceAll(".*/", "");
			String answer;
			synchronized (registered) {
				Set<String> games = registered.computeIfAbsent(form.get("device_id"), device -> new TreeSet<>());
				if (action.equals("register_game.php")) {
					games.add(form.get("game_id"));
				} else if (action.equals("unregister_game.php")) {
					games.remove(form.get("game_id"));
				} else {
					answer(exchange, 404, "not found".getBytes());
					return;
				}
				answer = String.join(",", games);
			}
			System.out.println(action + " device " + form.get("device_id") + " game " + form.get("game_id") + ": now " + answer);
			answer(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("Backend serves " + folder + " on 127.0.0.1:80");
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
