/*
 * Stand-in for the app's server (not the real one): a small working replacement on 127.0.0.1 that
 * answers what LeMessageHandler, HttpMsgHandler, JavaScriptHandler and the screens send. It keeps
 * users, sessions, verify codes, shelves and feedback in memory, takes its books from
 * catalogue.json beside this file, and serves the store page and the book and cover files.
 * Start it alone with: mvn -q compile exec:java -Dexec.mainClass=server.LeReaderServer
 * -Dexec.classpathScope=compile -Dexec.args=8080
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeReaderServer {
	private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static final SimpleDateFormat READ_TIME = new SimpleDateFormat("yyyyMMddHHmmss");

	private final HttpServer http;
	private final File dataDir;
	private final JSONArray catalogue;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	// mobile -> {code, type, time made}
	private final Map<String, Object[]> codes = new HashMap<String, Object[]>();
	// userid -> bookid -> the client's book with the stamp of its last change
	private final Map<Integer, Map<Integer, JSONObject>> shelves = new HashMap<Integer, Map<Integer, JSONObject>>();
	private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	private long lastStamp;

	private LeReaderServer(int port, File dataDir) throws IOException, JSONException {
		this.dataDir = dataDir;
		catalogue = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), "UTF-8"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api/lereader/p1/index", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String body = new String(readAll(ex.getRequestBody()), "UTF-8");
				String reply;
				try {
					reply = api(new JSONObject(URLDecoder.decode(body, "UTF-8"))).toString();
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, HttpURLConnection.HTTP_BAD_REQUEST, "text/plain",
							String.valueOf(e).getBytes("UTF-8"));
					return;
				}
				send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8",
						reply.getBytes("UTF-8"));
			}
		});
		http.createContext("/m/index", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				send(ex, HttpURLConnection.HTTP_OK, "text/html; charset=utf-8",
						storePage(ex.getRequestURI().getQuery()).getBytes("UTF-8"));
			}
		});
		http.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				File file = new File(new File(LeReaderServer.this.dataDir, "files"),
						new File(ex.getRequestURI().getPath()).getName());
				if (file.isFile()) {
					send(ex, HttpURLConnection.HTTP_OK, "application/octet-stream",
							Files.readAllBytes(file.toPath()));
				} else {
					send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes("UTF-8"));
				}
			}
		});
		http.start();
	}

	public static LeReaderServer start(int port, File dataDir) throws IOException, JSONException {
		return new LeReaderServer(port, dataDir);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		LeReaderServer server = start(port, new File("stubs/server"));
		System.out.println("server stand-in at " + server.root());
	}

	public String root() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized String verifyCode(String mobile) {
		Object[] code = codes.get(mobile);
		return code == null ? null : (String) code[0];
	}

	public synchronized List<JSONObject> feedbacks() {
		return new ArrayList<JSONObject>(feedbacks);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	private synchronized JSONObject api(JSONObject req) throws JSONException {
		String name = req.optString("rname");
		JSONObject p = req.optJSONObject("rparams");
		if (p == null) {
			p = new JSONObject();
		}
		Integer sessionUser = sessions.get(req.optString("rsid"));
		if ("register".equals(name)) {
			return register(p);
		} else if ("send_verifycode".equals(name)) {
			return sendVerifyCode(p.optString("mobile"), p.optInt("type"));
		} else if ("login".equals(name)) {
			JSONObject user = "mobile".equals(p.optString("regtype"))
					? findUser("mobile", p.optString("account"))
					: findUser("account", p.optString("account"));
			if (user == null) {
				return reply(1, "用户不存在", null);
			}
			if (!user.getString("password").equals(p.optString("password"))) {
				return reply(2, "密码错误", null);
			}
			return reply(0, "", login(user));
		} else if ("login_verify".equals(name)) {
			JSONObject user = findUser("qq_uid", p.optString("uid"));
			if (user == null) {
				user = newUser("qq_" + p.optString("uid"), "", "");
				user.put("qq_uid", p.optString("uid"));
				user.put("nickname", p.optString("nickname"));
			}
			return reply(0, "", login(user));
		} else if ("logout".equals(name)) {
			sessions.remove(req.optString("rsid"));
			return reply(0, "", null);
		} else if ("reset_password".equals(name)) {
			JSONObject user = findUser("mobile", p.optString("mobile"));
			if (user == null) {
				return reply(2, "该手机号码尚未注册", null);
			}
			if (!takeCode(p.optString("mobile"), 2, p.optString("verifycode"))) {
				return reply(1, "验证码错误", null);
			}
			user.put("password", p.optString("password"));
			return reply(0, "密码重置成功", null);
		} else if ("feedback".equals(name)) {
			feedbacks.add(p);
			return reply(0, "", null);
		} else if ("query_book".equals(name)) {
			String condition = p.optString("condition");
			JSONArray found = new JSONArray();
			for (int i = 0; i < catalogue.length(); i++) {
				JSONObject book = catalogue.getJSONObject(i);
				if (book.getString("name").contains(condition) || book.getString("author").contains(condition)) {
					found.put(catalogueBook(book));
				}
			}
			return reply(0, "", new JSONObject().put("booklist", found));
		} else if ("recommend_book".equals(name)) {
			JSONArray names = new JSONArray();
			for (int i = 0; i < catalogue.length(); i++) {
				names.put(new JSONObject().put("name", catalogue.getJSONObject(i).getString("name")));
			}
			return reply(0, "", new JSONObject().put("booklist", names));
		}
		// The rest act for a logged-in user.
		if (sessionUser == null) {
			return new JSONObject().put("pret", 0).put("perror",
					new JSONObject().put("perrcode", 1000).put("perrmsg", "您尚未登录或登录已超时，请重新登录"));
		}
		JSONObject user = users.get(sessionUser);
		if ("edit_password".equals(name)) {
			if (!user.getString("password").equals(p.optString("old_password"))) {
				return reply(2, "原密码错误", null);
			}
			user.put("password", p.optString("new_password"));
			return reply(0, "密码修改成功", null);
		} else if ("user_update".equals(name)) {
			for (String field : new String[] { "nickname", "name", "gender", "email", "mobile" }) {
				if (p.has(field)) {
					user.put(field, p.get(field));
				}
			}
			return reply(0, "修改成功", null);
		} else if ("sync_book_shelf".equals(name)) {
			return syncShelf(sessionUser, p);
		}
		return reply(1, "unknown request " + name, null);
	}

	private JSONObject register(JSONObject p) throws JSONException {
		String mobile = p.optString("mobile");
		String account = p.optString("account");
		if ("mobile".equals(p.optString("regtype"))) {
			if (findUser("mobile", mobile) != null) {
				return reply(5, "该手机号码已经注册帐号", null);
			}
			if (!takeCode(mobile, 1, p.optString("verifycode"))) {
				return reply(3, "验证码错误", null);
			}
			if (account.length() == 0) {
				account = mobile;
			}
		} else if (mobile.length() > 0 && findUser("mobile", mobile) != null) {
			return reply(5, "该手机号码已经注册帐号", null);
		}
		if (findUser("account", account) != null) {
			return reply(1, "用户已存在", null);
		}
		JSONObject user = newUser(account, mobile, p.optString("password"));
		user.put("nickname", p.optString("nickname"));
		return reply(0, "", login(user));
	}

	private JSONObject sendVerifyCode(String mobile, int type) throws JSONException {
		boolean registered = findUser("mobile", mobile) != null;
		if (type == 1 && registered) {
			return reply(1, "该手机号码已经注册帐号", null);
		}
		if (type == 2 && !registered) {
			return reply(2, "该手机号码尚未注册", null);
		}
		Object[] last = codes.get(mobile);
		if (last != null && System.currentTimeMillis() - (Long) last[2] < 60000) {
			return reply(3, "验证码已发送，请稍后再试", null);
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, new Object[] { code, type, System.currentTimeMillis() });
		System.out.println("server stand-in: verify code for " + mobile + " (type " + type + "): " + code);
		return reply(0, "", null);
	}

	private boolean takeCode(String mobile, int type, String code) {
		Object[] made = codes.get(mobile);
		if (made == null || !made[0].equals(code) || !made[1].equals(type)) {
			return false;
		}
		codes.remove(mobile);
		return true;
	}

	private JSONObject syncShelf(int userid, JSONObject p) throws JSONException {
		Map<Integer, JSONObject> shelf = shelves.get(userid);
		if (shelf == null) {
			shelf = new HashMap<Integer, JSONObject>();
			shelves.put(userid, shelf);
		}
		String anchor = p.optString("anchor");
		long since = anchor.matches("\\d{14,17}") ? Long.parseLong((anchor + "000").substring(0, 17)) : 0;
		long stamp = Long.parseLong(STAMP.format(new Date(nextStamp())));
		JSONArray results = new JSONArray();
		JSONArray clientBooks = p.optJSONArray("client_books");
		for (int i = 0; clientBooks != null && i < clientBooks.length(); i++) {
			JSONObject book = clientBooks.getJSONObject(i);
			int bookid = book.getInt("bookid");
			if (findBook(bookid) == null) {
				continue;
			}
			if (book.optInt("status") == 0) {
				shelf.remove(bookid);
			} else {
				book.put("changed", stamp);
				shelf.put(bookid, book);
			}
			results.put(new JSONObject().put("bookid", bookid).put("result", 1));
		}
		JSONArray booklist = new JSONArray();
		for (JSONObject book : shelf.values()) {
			if (book.getLong("changed") > since) {
				JSONObject entry = catalogueBook(findBook(book.getInt("bookid")));
				entry.put("bookPath", entry.remove("path"));
				String readTime = book.optString("lastReadTime", "");
				entry.put("lastReadTime", readTime.length() > 0 ? readTime : READ_TIME.format(new Date()));
				for (String field : new String[] { "paragraphIndex", "elementIndex", "charIndex",
						"curPageIndex", "totalPageCount" }) {
					entry.put(field, book.optInt(field));
				}
				booklist.put(entry);
			}
		}
		return reply(0, "", new JSONObject().put("anchor", String.valueOf(stamp)).put("userid", userid)
				.put("results", results).put("booklist", booklist));
	}

	// Strictly rising milliseconds, so that two syncs never share an anchor.
	private long nextStamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	private JSONObject findUser(String field, String value) throws JSONException {
		if (value == null || value.length() == 0) {
			return null;
		}
		for (JSONObject user : users.values()) {
			if (value.equals(user.optString(field))) {
				return user;
			}
		}
		return null;
	}

	private JSONObject newUser(String account, String mobile, String password) throws JSONException {
		int userid = users.size() + 1;
		JSONObject user = new JSONObject().put("userid", userid).put("account", account).put("mobile", mobile)
				.put("password", password).put("nickname", "").put("name", "").put("email", "").put("gender", 0);
		users.put(userid, user);
		return user;
	}

	private JSONObject login(JSONObject user) throws JSONException {
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, user.getInt("userid"));
		JSONObject data = new JSONObject().put("sid", sid).put("sid_expire", 7200);
		for (String field : new String[] { "userid", "gender", "name", "nickname", "email", "mobile", "account" }) {
			data.put(field, user.get(field));
		}
		return data;
	}

	private JSONObject findBook(int bookId) throws JSONException {
		for (int i = 0; i < catalogue.length(); i++) {
			if (catalogue.getJSONObject(i).getInt("bookId") == bookId) {
				return catalogue.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject catalogueBook(JSONObject book) throws JSONException {
		String cover = root() + "files/" + book.getString("cover");
		return new JSONObject().put("bookId", book.getInt("bookId")).put("name", book.getString("name"))
				.put("author", book.getString("author")).put("path", root() + "files/" + book.getString("file"))
				.put("thumbnail", cover).put("imagePath", cover).put("price", book.getInt("price"))
				.put("typeId", book.getInt("typeId")).put("introduce", book.getString("introduce"));
	}

	private static JSONObject reply(int perrcode, String perrmsg, JSONObject pdata) throws JSONException {
		JSONObject presp = new JSONObject().put("perrcode", perrcode).put("perrmsg", perrmsg);
		if (pdata != null) {
			presp.put("pdata", pdata);
		}
		return new JSONObject().put("pret", 1).put("presp", presp);
	}

	// The store's index lists every book; the detail page shows the one asked for. Both carry the
	// buttons whose script hands the book to the app's LeHandler: cmd 1 adds it, cmd 2 reads it.
	private synchronized String storePage(String query) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>书城</title>"
				+ "<script>function le(cmd, id, name, img, url) {LeHandler.sendMessage(JSON.stringify("
				+ "{cmd: cmd, bookid: id, bookname: name, img: img, bookurl: url}));}</script></head><body>");
		String only = null;
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("bookId=")) {
				only = pair.substring(7);
			}
		}
		try {
			for (int i = 0; i < catalogue.length(); i++) {
				JSONObject book = catalogueBook(catalogue.getJSONObject(i));
				if (only != null && !only.equals(String.valueOf(book.getInt("bookId")))) {
					continue;
				}
				String args = book.getInt("bookId") + ", " + JSONObject.quote(book.getString("name")).replace('"', '\'')
						+ ", '" + book.getString("thumbnail") + "', '" + book.getString("path") + "'";
				html.append("<div><img src=\"").append(book.getString("thumbnail")).append("\" width=\"60\">")
						.append("<b>").append(book.getString("name")).append("</b> ").append(book.getString("author"))
						.append("<p>").append(book.getString("introduce")).append("</p>")
						.append("<button onclick=\"le(1, ").append(args).append(")\">加入书架</button>")
						.append("<button onclick=\"le(2, ").append(args).append(")\">立即阅读</button></div>");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return html.append("</body></html>").toString();
	}
}
