/*
 * Stand-in for the game's score web service, which can't be had here: a small HTTP service on
 * loopback that keeps each board's scores in memory while it runs. Start it from the project's root:
 *   java stubs/ScoreService.java <port> <iv> <key> <board id> <auth code>
 * ?request=<board id>&type=a answers that board's best ten; ?request=<hex> is a score sent
 * encrypted by MCrypt, stored when its board id and auth code are the ones given here.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

/**
 * Parses each query into a map, then routes type=a to top and anything else to submit, whose
 * boolean result is wrapped in an accept element. Both methods are synchronized because they share
 * the boards map. Submit hex-decodes and decrypts the request, strips trailing zero bytes before
 * parsing the XML, and re-sorts that board's list by descending score after each add. Any
 * exception yields false.
 */
public class ScoreService {
	record Entry(String player, int score) {}

	static final Map<String, List<Entry>> boards = new HashMap<>();

	public static void main(String[] args) throws Exception {
		String iv = args[1], key = args[2], boardId = args[3], authCode = args[4];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String request = query.getOrDefault("request", "");
			String answer = "a".equals(query.get("type")) ? top(request)
					: "<accept>" + submit(request, iv, key, boardId, authCode) + "</accept>";
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Score service on http://127.0.0.1:" + args[0] + "/");
	}

	static synchronized String top(String board) {
		StringBuilder xml = new StringBuilder("<results status=\"ok\">");
		List<Entry> scores = boards.getOrDefault(board, List.of());
		for (Entry e : scores.subList(0, Math.min(10, scores.size()))) {
			xml.append("<highscore><player>").append(escape(e.player())).append("</player><score>")
					.append(e.score()).append("</score></highscore>");
		}
		return xml.append("</results>").toString();
	}

	static synchronized boolean submit(String hex, String iv, String key, String boardId, String authCode) {
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
			byte[] plain = cipher.doFinal(data);
			int length = plain.length;
			while (length > 0 && plain[length - 1] == 0) {
				length--;
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(plain, 0, length));
			if (!boardId.equals(field(doc, "boardid")) || !authCode.equals(field(doc, "authcode"))) {
				return false;
			}
			List<Entry> scores = boards.computeIfAbsent(boardId, b -> new ArrayList<>());
			scores.add(new Entry(field(doc, "name"), Integer.parseInt(field(doc, "score"))));
			scores.sort(Comparator.comparingInt(Entry::score).reversed());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String field(Document doc, String name) {
		return doc.getElementsByTagName(name).item(0).getTextContent();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
