// Stand-in for the app's API server (the real one cannot be had): a small HTTP server that keeps members, businesses,
// categories, products and news in memory, seeded from stubs/seed.json, and computes each /api/app/... answer, picture
// and update package from that data and from what earlier requests changed.
package travel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory server seeded from the data file (System property travel.seed, else stubs/seed.json).
 * Every answer is computed from that data and from what earlier requests changed.
 */
public class ApiServer {
	static final String INVALID = "invalid_token";

	static class Pic { int w, h, rgb; byte[] data; String type = "image/png"; }
	static class Biz { String id, name = "", contact = "", phone = "", intro = "", logo = ""; List<String> cats = new ArrayList<>(); }
	static class Member { String code, biz; String[] sina = {"", "", ""}, qq = {"", "", ""}; boolean sinaFollow; }
	static class Item { boolean product; String id, biz, cat, title, price, content, time; List<String> pics = new ArrayList<>(); int seq; }
	static class Follow { String from, to, time; int seq; }
	/** An event: type "1" followed a business, "2" published a product, "4" published news. */
	static class Ev { String type, actor, ref, time; int seq; Ev(String t, String a, String r, String tm, int s) { type = t; actor = a; ref = r; time = tm; seq = s; } }
	static class Upload { String name, type; byte[] data; }

	private HttpServer http;
	private ExecutorService pool;
	private int seq, nextPic;
	private String version = "0", tips = "", force = "false";
	/** product categories: id -> {name, parent} in seed order */
	private final Map<String, String[]> pcats = new LinkedHashMap<>();
	private final Map<String, String> icats = new LinkedHashMap<>();
	private final Map<String, Biz> bizs = new LinkedHashMap<>();
	private final Map<String, Member> members = new LinkedHashMap<>();
	private final Map<String, Item> products = new LinkedHashMap<>(), news = new LinkedHashMap<>();
	private final List<Follow> followLog = new ArrayList<>();
	private final Set<String> following = new HashSet<>();
	private final List<String[]> posters = new ArrayList<>();
	private final List<String[]> shares = new ArrayList<>();
	private final Map<String, Pic> pics = new HashMap<>();
	private byte[] apk;

	public static ApiServer start(int port) throws Exception {
		ApiServer s = new ApiServer();
		s.load(new String(Files.readAllBytes(Paths.get(System.getProperty("travel.seed", "stubs/seed.json"))), StandardCharsets.UTF_8));
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::exchange);
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public int port() { return http.getAddress().getPort(); }

	public String url() { return "http://127.0.0.1:" + port(); }

	public void stop() { http.stop(0); pool.shutdownNow(); }

	public static void main(String[] args) throws Exception {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in listening at " + s.url());
	}

	// ---------------------------------------------------------------- seed

	private void load(String text) throws JSONException {
		JSONObject d = new JSONObject(text);
		JSONObject app = d.getJSONObject("app");
		version = app.getString("version"); tips = app.optString("tips"); force = app.optString("force", "false");
		JSONArray a = d.getJSONArray("product_categories");
		for (int i = 0; i < a.length(); i++) {
			JSONObject c = a.getJSONObject(i);
			pcats.put(c.getString("id"), new String[] {c.getString("name"), "0"});
			JSONArray ch = c.optJSONArray("children");
			for (int j = 0; ch != null && j < ch.length(); j++)
				pcats.put(ch.getJSONObject(j).getString("id"), new String[] {ch.getJSONObject(j).getString("name"), c.getString("id")});
		}
		a = d.getJSONArray("information_categories");
		for (int i = 0; i < a.length(); i++) icats.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i).getString("name"));
		a = d.getJSONArray("businesses");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Biz b = new Biz();
			b.id = o.getString("id"); b.name = o.getString("name"); b.contact = o.optString("contact"); b.phone = o.optString("phone");
			b.intro = o.optString("intro"); b.logo = o.has("logo") ? seedPic(o.getJSONObject("logo")) : "";
			JSONArray c = o.optJSONArray("categories");
			for (int j = 0; c != null && j < c.length(); j++) b.cats.add(c.getString(j));
			bizs.put(b.id, b);
		}
		a = d.getJSONArray("members");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Member m = new Member();
			m.code = o.getString("code"); m.biz = o.getString("business"); m.sinaFollow = o.optBoolean("sina_follow");
			m.sina = seedBinding(o.optJSONObject("sina")); m.qq = seedBinding(o.optJSONObject("qq"));
			members.put(m.code, m);
		}
		a = d.getJSONArray("follows");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			addFollow(o.getString("from"), o.getString("to"), o.getString("time"));
		}
		for (String kind : new String[] {"products", "news"}) {
			a = d.getJSONArray(kind);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Item it = new Item();
				it.product = kind.equals("products");
				it.id = o.getString("id"); it.biz = o.getString("business"); it.cat = o.getString("category");
				it.title = o.getString("title"); it.price = o.optString("price"); it.content = o.optString("content");
				it.time = o.getString("time"); it.seq = ++seq;
				JSONArray p = o.optJSONArray("pictures");
				for (int j = 0; p != null && j < p.length(); j++) it.pics.add(seedPic(p.getJSONObject(j)));
				(it.product ? products : news).put(it.id, it);
			}
		}
		a = d.getJSONArray("posters");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			posters.add(new String[] {o.getString("id"), o.getString("type"), seedPic(o.getJSONObject("picture"))});
		}
	}

	private String seedPic(JSONObject o) throws JSONException {
		Pic p = new Pic();
		p.w = o.getInt("width"); p.h = o.getInt("height");
		p.rgb = Integer.parseInt(o.optString("color", "#888888").substring(1), 16);
		String name = o.getString("name") + ".png";
		pics.put(name, p);
		return name;
	}

	private static String[] seedBinding(JSONObject o) {
		return o == null ? new String[] {"", "", ""} : new String[] {o.optString("token"), o.optString("account"), o.optString("sync")};
	}

	private void addFollow(String from, String to, String time) {
		Follow f = new Follow();
		f.from = from; f.to = to; f.time = time; f.seq = ++seq;
		followLog.add(f);
		following.add(from + ">" + to);
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange x) {
		try {
			String path = x.getRequestURI().getRawPath();
			if (path.indexOf('!') >= 0) path = path.substring(0, path.indexOf('!'));
			Map<String, String> p = new HashMap<>();
			Map<String, Upload> files = new HashMap<>();
			form(x.getRequestURI().getRawQuery(), p);
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/")) multipart(body, ct, p, files);
			else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), p);
			String host = x.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
			Object out;
			synchronized (this) {
				out = route(URLDecoder.decode(path, "UTF-8"), p, files, base);
			}
			int status = 200;
			String type = "application/json; charset=utf-8";
			byte[] bytes;
			if (out instanceof Pic) {
				Pic pic = (Pic) out;
				bytes = pic.data; type = pic.type;
			} else if (out instanceof byte[]) {
				bytes = (byte[]) out; type = "application/vnd.android.package-archive";
			} else {
				if (out == null) { status = 404; out = err("not_found"); }
				bytes = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
			}
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
		} catch (IOException e) {
			// the connection closed under the answer (stop() closes those still open): nobody is left to answer
		} catch (Exception e) {
			e.printStackTrace();
			try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
		} finally {
			x.close();
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			p.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
		}
	}

	private static String dec(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	private static final Pattern NAME = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\""),
			FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\""), TYPE = Pattern.compile("(?im)^content-type:\\s*([^;\\r\\n]+)");

	private static void multipart(byte[] b, String ct, Map<String, String> p, Map<String, Upload> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(b, delim, 0);
		while (i >= 0) {
			int s = i + delim.length;
			if (s + 1 < b.length && b[s] == '-' && b[s + 1] == '-') break;
			s += 2;
			int he = indexOf(b, sep, s), next = he < 0 ? -1 : indexOf(b, delim, he + 4);
			if (next < 0) break;
			String head = new String(b, s, he - s, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
			Matcher n = NAME.matcher(head), f = FILENAME.matcher(head), t = TYPE.matcher(head);
			if (n.find()) {
				if (f.find()) {
					Upload u = new Upload();
					u.name = f.group(1); u.data = data; u.type = t.find() ? t.group(1).trim() : "application/octet-stream";
					files.put(n.group(1), u);
				} else p.put(n.group(1), new String(data, StandardCharsets.UTF_8));
			}
			i = next;
		}
	}

	private static int indexOf(byte[] h, byte[] n, int from) {
		outer:
		for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
			for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- routes

	private Object route(String path, Map<String, String> p, Map<String, Upload> files, String base) throws Exception {
		if (path.startsWith("/img/")) return image(path.substring(5));
		if (path.equals("/download/travel.apk")) return apk();
		if (!path.startsWith("/api/app/")) return null;
		String action = path.substring(9);
		Member m = members.get(p.getOrDefault("code", ""));
		switch (action) {
		case "app/upgrade": {
			int v;
			try { v = Integer.parseInt(p.getOrDefault("version", "0").trim()); } catch (NumberFormatException e) { v = 0; }
			return o("result", String.valueOf(Integer.parseInt(version) > v), "url", base + "/download/travel.apk", "tips", tips, "force", force);
		}
		case "app/is_follow":
		case "app/follow":
			if (m == null) return err(INVALID);
			if (!"sina".equals(p.get("type"))) return err("unknown_type");
			if (action.equals("app/is_follow")) return m.sinaFollow;
			if (m.sina[0].isEmpty()) return err(INVALID);
			m.sinaFollow = true;
			return true;
		case "poster/index": {
			JSONArray r = new JSONArray();
			for (String[] s : posters) r.put(o("id", s[0], "type", s[1], "picture", base + "/img/" + s[2]));
			return r;
		}
		case "product/category_relation": {
			JSONArray r = new JSONArray();
			pcats.forEach((id, c) -> r.put(o("category_id", id, "parent_id", c[1], "category_name", c[0], "travel_id", p.getOrDefault("app_id", ""))));
			return r;
		}
		case "product/category":
			return cats(top(), id -> count(products.values(), it -> under(it.cat, id)));
		case "business/category":
			return cats(top(), id -> (int) bizs.values().stream().filter(b -> !b.name.isEmpty() && b.cats.contains(id)).count());
		case "information/category":
			return cats(icats.keySet(), id -> count(news.values(), it -> id.equals(it.cat)));
		case "product/private_category":
		case "information/private_category": {
			if (m == null) return err(INVALID);
			Collection<Item> mine = (action.startsWith("product") ? products : news).values().stream().filter(it -> m.biz.equals(it.biz)).collect(Collectors.toList());
			List<String> ids = new ArrayList<>(action.startsWith("product") ? pcats.keySet() : icats.keySet());
			mine.stream().map(it -> it.cat).filter(c -> !ids.contains(c)).distinct().forEach(ids::add);
			ids.removeIf(id -> count(mine, it -> id.equals(it.cat)) == 0);
			return cats(ids, id -> count(mine, it -> id.equals(it.cat)));
		}
		case "business/private_category": {
			if (m == null) return err(INVALID);
			return cats(bizs.get(m.biz).cats, id -> count(products.values(), it -> m.biz.equals(it.biz) && under(it.cat, id)));
		}
		case "product/public_list":
		case "product/private_list":
		case "information/public_list":
		case "information/private_list": {
			boolean prod = action.startsWith("product");
			if (action.endsWith("private_list") && m == null) return err(INVALID);
			String cid = p.get("category_id"), bid = p.get("business_id"), q = p.get("q");
			List<Item> rows = newest((prod ? products : news).values(), it -> it.time, it -> it.seq).stream()
					.filter(it -> empty(cid) || (prod ? under(it.cat, cid) : cid.equals(it.cat)))
					.filter(it -> empty(bid) || bid.equals(it.biz))
					.filter(it -> m == null || !action.endsWith("private_list") || m.biz.equals(it.biz))
					.filter(it -> prod || empty(q) || it.title.contains(q) || it.content.contains(q))
					.collect(Collectors.toList());
			return page(rows, p, it -> item(it, base));
		}
		case "product/detail":
		case "information/detail": {
			Item it = (action.startsWith("product") ? products : news).get(p.getOrDefault(action.startsWith("product") ? "product_id" : "information_id", ""));
			return it == null ? err("not_found") : item(it, base);
		}
		case "business/public_list": {
			String cid = p.get("category_id");
			List<Biz> rows = bizs.values().stream().filter(b -> !b.name.isEmpty() && (empty(cid) || b.cats.contains(cid))).collect(Collectors.toList());
			Collections.reverse(rows);
			return page(rows, p, b -> biz(b, null, base));
		}
		case "business/detail": {
			if (!empty(p.get("code")) && m == null) return err(INVALID);
			Biz b = bizs.get(p.getOrDefault("business_id", ""));
			return b == null ? err("not_found") : biz(b, m, base);
		}
		case "business/private_detail":
			return m == null ? err(INVALID) : biz(bizs.get(m.biz), m, base);
		case "business/friend":
		case "business/cancel_friend": {
			if (m == null) return err(INVALID);
			String bid = p.getOrDefault("business_id", "");
			if (!bizs.containsKey(bid)) return err("not_found");
			if (bid.equals(m.biz)) return err("own_business");
			if (action.endsWith("cancel_friend")) following.remove(m.biz + ">" + bid);
			else if (!following.contains(m.biz + ">" + bid)) addFollow(m.biz, bid, now());
			return true;
		}
		case "business/followers": {
			if (m == null) return err(INVALID);
			List<Biz> rows = new ArrayList<>();
			for (Follow f : newest(followLog, f -> f.time, f -> f.seq))
				if (f.to.equals(m.biz) && following.contains(f.from + ">" + f.to) && !rows.contains(bizs.get(f.from))) rows.add(bizs.get(f.from));
			JSONArray r = new JSONArray();
			for (Biz b : rows) r.put(biz(b, m, base));
			return r;
		}
		case "business/friend_action": {
			if (m == null) return err(INVALID);
			List<Ev> rows = events().stream().filter(e -> following.contains(m.biz + ">" + e.actor)).collect(Collectors.toList());
			return page(rows, p, e -> friendRow(e, base));
		}
		case "product/share":
		case "information/share":
		case "business/share": {
			if (m == null) return err(INVALID);
			String kind = action.substring(0, action.indexOf('/')), type = p.getOrDefault("type", "");
			String id = p.getOrDefault(kind + "_id", "");
			if (!type.matches("sina|qq|qzone")) return err("unknown_type");
			if ((type.equals("sina") ? m.sina : m.qq)[0].isEmpty()) return err(INVALID);
			if (!(kind.equals("product") ? products : kind.equals("information") ? news : bizs).containsKey(id)) return err("not_found");
			shares.add(new String[] {m.code, type, kind, id, now()});
			return true;
		}
		case "business/update": {
			if (m == null) return err(INVALID);
			if (p.containsKey("business_name") && p.get("business_name").trim().isEmpty()) return err("empty_name");
			Biz b = bizs.get(m.biz);
			if (p.containsKey("business_name")) b.name = p.get("business_name").trim();
			if (p.containsKey("business_intro")) b.intro = p.get("business_intro");
			if (p.containsKey("business_contact")) b.contact = p.get("business_contact");
			if (p.containsKey("business_phone")) b.phone = p.get("business_phone");
			if (p.containsKey("business_cats"))
				b.cats = Arrays.stream(p.get("business_cats").split(",")).map(String::trim).filter(s -> !s.isEmpty()).distinct().collect(Collectors.toList());
			if (files.containsKey("business_logo")) b.logo = store(files.get("business_logo"));
			return true;
		}
		case "product/create":
		case "information/create": {
			if (m == null) return err(INVALID);
			boolean prod = action.startsWith("product");
			if (p.getOrDefault("title", "").trim().isEmpty()) return err("empty_title");
			Map<String, Item> target = prod ? products : news;
			Item it = new Item();
			it.product = prod; it.biz = m.biz; it.seq = ++seq; it.time = now();
			it.id = String.valueOf(target.keySet().stream().mapToInt(ApiServer::num).max().orElse(0) + 1);
			it.title = p.get("title").trim(); it.price = p.getOrDefault("price", ""); it.content = p.getOrDefault("content", "");
			it.cat = p.getOrDefault("category_id", "");
			Upload u = files.get(prod ? "product_picture" : "information_picture");
			if (u != null) it.pics.add(store(u));
			target.put(it.id, it);
			return true;
		}
		case "user/get_binding":
			if (m == null) return err(INVALID);
			return o("sina_token", m.sina[0], "sina_account", m.sina[1], "sina_sync", m.sina[2], "qq_token", m.qq[0], "qq_account", m.qq[1], "qq_sync", m.qq[2]);
		case "user/create_binding": {
			String type = p.getOrDefault("type", ""), token = p.getOrDefault("token", "");
			if (!type.equals("sina") && !type.equals("qq")) return err("unknown_type");
			if (token.isEmpty()) return err("empty_token");
			Member who = m;
			if (who == null) who = members.values().stream().filter(x -> token.equals((type.equals("sina") ? x.sina : x.qq)[0])).findFirst().orElse(null);
			if (who == null) {
				who = new Member();
				who.code = UUID.randomUUID().toString().replace("-", "");
				Biz b = new Biz();
				b.id = String.valueOf(bizs.keySet().stream().mapToInt(ApiServer::num).max().orElse(0) + 1);
				bizs.put(b.id, b);
				who.biz = b.id;
				members.put(who.code, who);
			}
			String[] bind = {token, p.getOrDefault("account", ""), p.getOrDefault("sync", "")};
			if (type.equals("sina")) who.sina = bind; else who.qq = bind;
			return o("code", who.code);
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- objects

	private JSONObject biz(Biz b, Member viewer, String base) {
		JSONArray actions = new JSONArray();
		events().stream().filter(e -> e.actor.equals(b.id)).limit(3).forEach(e -> actions.put(o("content", actionText(e), "time", e.time)));
		return o("business_id", b.id, "business_name", b.name, "business_contact", b.contact, "business_phone", b.phone,
				"business_logo", picUrl(b.logo, base), "business_intro", b.intro,
				"follow", String.valueOf(viewer != null && following.contains(viewer.biz + ">" + b.id)), "actions", actions);
	}

	private String actionText(Ev e) {
		if (e.type.equals("1")) return "关注了" + bizs.get(e.ref).name;
		return (e.type.equals("2") ? "发布了产品：" + products.get(e.ref).title : "发布了资讯：" + news.get(e.ref).title);
	}

	private JSONObject item(Item it, String base) {
		JSONArray urls = new JSONArray(), info = new JSONArray();
		for (String name : it.pics) {
			Pic pic = pics.get(name);
			urls.put(picUrl(name, base));
			info.put(o("width", String.valueOf(pic.w), "height", String.valueOf(pic.h)));
		}
		JSONObject r = it.product ? o("product_id", it.id, "title", it.title, "time", it.time, "price", it.price, "content", it.content)
				: o("information_id", it.id, "title", it.title, "time", it.time, "content", it.content);
		put(r, "picture", urls); put(r, "picinfo", info);
		if (!it.product)
			put(r, "category", o("category_id", it.cat, "category_name", icats.getOrDefault(it.cat, ""),
					"count", String.valueOf(count(news.values(), x -> x.cat.equals(it.cat)))));
		put(r, "business", biz(bizs.get(it.biz), null, base));
		return r;
	}

	private JSONObject friendRow(Ev e, String base) {
		if (e.type.equals("1")) {
			Biz b = bizs.get(e.ref);
			return o("action", "1", "id", b.id, "company", b.name, "logo", picUrl(b.logo, base), "time", e.time, "introduce", b.intro);
		}
		Biz b = bizs.get(e.actor);
		Item it = (e.type.equals("2") ? products : news).get(e.ref);
		JSONObject r = o("action", e.type, "id", it.id, "company", b.name, "logo", picUrl(b.logo, base), "time", it.time);
		if (e.type.equals("2")) {
			put(r, "name", it.title); put(r, "price", it.price); put(r, "picture", it.pics.isEmpty() ? "" : picUrl(it.pics.get(0), base));
		} else {
			put(r, "title", it.title); put(r, "content", it.content);
		}
		return r;
	}

	/** All events, newest first: follows made (including ones since cancelled), products and news published. */
	private List<Ev> events() {
		List<Ev> all = new ArrayList<>();
		for (Follow f : followLog) all.add(new Ev("1", f.from, f.to, f.time, f.seq));
		for (Item it : products.values()) all.add(new Ev("2", it.biz, it.id, it.time, it.seq));
		for (Item it : news.values()) all.add(new Ev("4", it.biz, it.id, it.time, it.seq));
		return newest(all, e -> e.time, e -> e.seq);
	}

	private JSONArray cats(Collection<String> ids, Function<String, Integer> count) {
		JSONArray r = new JSONArray();
		for (String id : ids) {
			String name = pcats.containsKey(id) ? pcats.get(id)[0] : icats.getOrDefault(id, "");
			r.put(o("category_id", id, "category_name", name, "count", String.valueOf(count.apply(id))));
		}
		return r;
	}

	private List<String> top() {
		return pcats.keySet().stream().filter(id -> pcats.get(id)[1].equals("0")).collect(Collectors.toList());
	}

	/** whether product category cat is id or a child of id */
	private boolean under(String cat, String id) {
		return id.equals(cat) || (pcats.containsKey(cat) && pcats.get(cat)[1].equals(id));
	}

	private static <T> int count(Collection<T> c, Predicate<T> f) { return (int) c.stream().filter(f).count(); }

	private static <T> List<T> newest(Collection<T> c, Function<T, String> time, Function<T, Integer> seq) {
		List<T> l = new ArrayList<>(c);
		l.sort(Comparator.comparing(time).thenComparing(seq).reversed());
		return l;
	}

	private static <T> JSONArray page(List<T> rows, Map<String, String> p, Function<T, JSONObject> f) {
		int page = Math.max(1, num(p.getOrDefault("page", "1"))), size = num(p.getOrDefault("count", "10"));
		if (size <= 0) size = 10;
		JSONArray r = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) r.put(f.apply(rows.get(i)));
		return r;
	}

	private static int num(String s) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
	}

	private static boolean empty(String s) { return s == null || s.isEmpty(); }

	private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

	private static JSONObject err(String reason) { return o("error", reason); }

	private static JSONObject o(Object... kv) {
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) put(r, (String) kv[i], kv[i + 1]);
		return r;
	}

	private static void put(JSONObject o, String k, Object v) {
		try { o.put(k, v); } catch (JSONException e) { throw new IllegalStateException(e); }
	}

	// ---------------------------------------------------------------- pictures and the package

	private static String picUrl(String name, String base) { return empty(name) ? "" : base + "/img/" + name; }

	private String store(Upload u) {
		Pic p = new Pic();
		p.data = u.data; p.type = u.type;
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(u.data))) {
			Iterator<ImageReader> rs = ImageIO.getImageReaders(in);
			if (rs.hasNext()) {
				ImageReader r = rs.next();
				r.setInput(in);
				p.w = r.getWidth(0); p.h = r.getHeight(0);
			}
		} catch (Throwable ignored) { }
		String n = u.name == null ? "" : u.name, ext = n.lastIndexOf('.') >= 0 ? n.substring(n.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
		String name = "upload" + (++nextPic) + ext;
		pics.put(name, p);
		return name;
	}

	private Pic image(String name) throws Exception {
		Pic p = pics.get(name);
		if (p != null && p.data == null) p.data = png(p.w, p.h, p.rgb);
		return p;
	}

	/** a solid-colour RGB PNG, written directly (IHDR, IDAT, IEND) */
	static byte[] png(int w, int h, int rgb) throws Exception {
		byte[] row = new byte[1 + 3 * w];
		for (int i = 0; i < w; i++) { row[1 + 3 * i] = (byte) (rgb >> 16); row[2 + 3 * i] = (byte) (rgb >> 8); row[3 + 3 * i] = (byte) rgb; }
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) raw.write(row);
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		int n = data.length;
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	/** the newest app package: a small zip the server makes once */
	private byte[] apk() throws Exception {
		if (apk == null) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(b)) {
				zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
				zip.write(("<manifest package=\"com.android.travel\" android:versionCode=\"" + version + "\"/>\n").getBytes(StandardCharsets.UTF_8));
				zip.putNextEntry(new ZipEntry("assets/tips.txt"));
				zip.write(tips.getBytes(StandardCharsets.UTF_8));
			}
			apk = b.toByteArray();
		}
		return apk;
	}
}
