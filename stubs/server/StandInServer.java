// Stand-in for the app's own web server (the web API under api/, the upload endpoint under
// upload/ and the support pages under support/), which is not part of this project. A small
// working replacement for local runs: it decrypts each request's "payload" form field with the
// configured API key (DESede/ECB/PKCS5Padding, key = the bytes of lanralor_api_key), checks users
// from data/users.json, returns work orders from data/workorders.json, survey templates from
// data/surveys/ and survey answers (received ones, or prefilled from data/answers.json), accepts
// uploads and support requests (saving what it receives under received/) and answers ping and a
// status page. Every reply is computed from the request, those files and what it has received.
//
// Run from the project root:  java stubs/server/StandInServer.java
// Options (or environment variables): --port=8180 (STANDIN_PORT), --https-port=8443
// (STANDIN_HTTPS_PORT, 0 = off), --data=stubs/server/data (STANDIN_DATA),
// --received=stubs/server/received (STANDIN_RECEIVED),
// --config=src/main/assets/config/config.json (STANDIN_CONFIG),
// --keystore-password=standin (STANDIN_KEYSTORE_PASSWORD).
// JDK only, Java 17.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	// Used only while config.json does not exist yet (24 bytes, as DESede needs).
	static final String PLACEHOLDER_API_KEY = "STANDIN_PLACEHOLDER_KEY1";
	static final String PLACEHOLDER_OEM_CODE = "STANDIN";

	static Path dataDir;
	static Path receivedDir;
	static Path configPath;
	static String keystorePassword;
	static final long startedAt = System.currentTimeMillis();
	static final AtomicLong requestCount = new AtomicLong();
	static final AtomicLong sequence = new AtomicLong();

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new LinkedHashMap<>();
		for (String a : args) {
			if (a.startsWith("--") && a.contains("=")) {
				opts.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
			} else if (a.matches("\\d+")) {
				opts.put("port", a);
			}
		}
		int port = Integer.parseInt(opt(opts, "port", "STANDIN_PORT", "8180"));
		int httpsPort = Integer.parseInt(opt(opts, "https-port", "STANDIN_HTTPS_PORT", "8443"));
		dataDir = Paths.get(opt(opts, "data", "STANDIN_DATA", "stubs/server/data"));
		receivedDir = Paths.get(opt(opts, "received", "STANDIN_RECEIVED", "stubs/server/received"));
		configPath = Paths.get(opt(opts, "config", "STANDIN_CONFIG", "src/main/assets/config/config.json"));
		keystorePassword = opt(opts, "keystore-password", "STANDIN_KEYSTORE_PASSWORD", "standin");
		Files.createDirectories(receivedDir);

		HttpHandler handler = StandInServer::handle;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		log("HTTP  on http://127.0.0.1:" + port + "/ (api/, upload/, support/)");

		Path p12 = dataDir.resolve("server.p12");
		if (httpsPort > 0 && Files.exists(p12)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(p12)) {
				ks.load(in, keystorePassword.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, keystorePassword.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", handler);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			log("HTTPS on https://127.0.0.1:" + httpsPort + "/ (certificate from " + p12 + ")");
		} else if (httpsPort > 0) {
			log("HTTPS off: " + p12 + " not found");
		}
		Config cfg = Config.load();
		log("data " + dataDir.toAbsolutePath() + ", received " + receivedDir.toAbsolutePath());
		log(cfg.placeholder ? "config " + configPath + " not found: placeholder API key and oem code in use"
				: "API key and oem code from " + configPath);
	}

	static String opt(Map<String, String> opts, String name, String env, String def) {
		if (opts.containsKey(name)) return opts.get(name);
		String v = System.getenv(env);
		return (v != null && !v.isEmpty()) ? v : def;
	}

	static void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
		System.out.flush();
	}

	// ---------------------------------------------------------------- dispatch

	static void handle(HttpExchange ex) throws IOException {
		requestCount.incrementAndGet();
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String summary;
		try {
			if (path.equals("/api/ping.html")) {
				summary = ping(ex);
			} else if (path.equals("/api/validate.html") && method.equals("POST")) {
				summary = validate(ex);
			} else if (path.equals("/api/getMobileWorkOrders.html") && method.equals("POST")) {
				summary = workOrders(ex);
			} else if (path.equals("/api/getSurveyTemplates.html") && method.equals("POST")) {
				summary = surveyTemplates(ex);
			} else if (path.equals("/api/getSurveyAnswers.html") && method.equals("POST")) {
				summary = surveyAnswers(ex);
			} else if ((path.equals("/upload/") || path.equals("/upload")) && method.equals("POST")) {
				summary = upload(ex);
			} else if (path.equals("/support/requestSupport.html") && method.equals("POST")) {
				summary = supportRequest(ex);
			} else if (path.equals("/support/systemStatus.html")) {
				summary = statusPage(ex);
			} else if (path.startsWith("/survey/")) {
				summary = surveyPage(ex, path);
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", ("No such endpoint: " + method + " " + path + "\n").getBytes(StandardCharsets.UTF_8));
				summary = "404";
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				sendJson(ex, 500, errors("Server error: " + e));
			} catch (IOException ignored) {
			}
			summary = "500 " + e;
		}
		log(method + " " + path + " -> " + summary);
		ex.close();
	}

	// ---------------------------------------------------------------- endpoints

	static String ping(HttpExchange ex) throws IOException {
		drain(ex);
		ex.sendResponseHeaders(200, -1);
		return "200";
	}

	/** POST api/validate.html: form payload = enc{email, password (sha1), pwd, deviceUuid, ...}, oemCode. */
	static String validate(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(readBody(ex));
		Config cfg = Config.load();
		Request r = decryptRequest(cfg, form.get("payload"), form.get("oemCode"));
		if (r.error != null) {
			sendJson(ex, 200, errors(r.error));
			return "error: " + r.error;
		}
		Auth a = authenticate(r.json);
		if (a.error != null) {
			sendJson(ex, 200, errors(a.error));
			return "error: " + a.error;
		}
		Map<String, Object> resp = validationResponse(a.user);
		State.recordDevice(r.json, a.email);
		sendJson(ex, 200, resp);
		return "ok " + a.email;
	}

	/** POST api/getMobileWorkOrders.html: header object then one object per work order. */
	static String workOrders(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(readBody(ex));
		boolean gzip = acceptsGzip(ex);
		Request[] r = new Request[1];
		Auth a = streamAuth(ex, form, gzip, r);
		if (a == null) return "error: " + r[0].error;
		List<?> ids = asList(r[0].json.get("workItemId"));
		List<?> numbers = asList(r[0].json.get("workOrderArray"));
		List<Map<String, Object>> selected = new ArrayList<>();
		for (Map<String, Object> wo : userWorkOrders(a.email)) {
			if (ids != null) {
				if (!containsIgnoreCase(ids, str(wo.get("workOrderId")))) continue;
			} else if (numbers != null) {
				if (!containsIgnoreCase(numbers, str(wo.get("workOrderNumber")))) continue;
			}
			selected.add(wo);
		}
		sendStream(ex, selected, gzip);
		return selected.size() + " work orders for " + a.email
				+ (ids != null ? " (by workItemId)" : numbers != null ? " (by workOrderArray)" : "") + (gzip ? ", gzip" : "");
	}

	/** Decrypts and authenticates a form request; on failure answers {count:0, errors:[...]} and returns null. */
	static Auth streamAuth(HttpExchange ex, Map<String, String> form, boolean gzip, Request[] out) throws IOException {
		Config cfg = Config.load();
		Request r = decryptRequest(cfg, form.get("payload"), form.get("oemCode"));
		String error = r.error;
		Auth a = null;
		if (error == null) {
			a = authenticate(r.json);
			error = a.error;
		}
		out[0] = r;
		if (error != null) {
			r.error = error;
			Map<String, Object> head = new LinkedHashMap<>();
			head.put("count", 0L);
			head.put("errors", List.of(error));
			sendBytes(ex, 200, "application/json; charset=UTF-8", Json.write(head).getBytes(StandardCharsets.UTF_8), gzip);
			return null;
		}
		return a;
	}

	/** Sends a header object {count, errors:[]} followed by the given objects, one per line. */
	static void sendStream(HttpExchange ex, List<Map<String, Object>> objects, boolean gzip) throws IOException {
		StringBuilder out = new StringBuilder();
		Map<String, Object> head = new LinkedHashMap<>();
		head.put("count", (long) objects.size());
		head.put("errors", new ArrayList<>());
		out.append(Json.write(head)).append('\n');
		for (Map<String, Object> o : objects) out.append(Json.write(o)).append('\n');
		sendBytes(ex, 200, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8), gzip);
	}

	/**
	 * POST api/getSurveyTemplates.html (SurveyTemplateTask): payload = enc{email, password, pwd,
	 * surveyTemplateIds:[ids]}; answers a header then one template per known id (without ids: the
	 * templates the user's work orders name).
	 */
	static String surveyTemplates(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(readBody(ex));
		boolean gzip = acceptsGzip(ex);
		Request[] r = new Request[1];
		Auth a = streamAuth(ex, form, gzip, r);
		if (a == null) return "error: " + r[0].error;
		List<String> ids = new ArrayList<>();
		List<?> asked = asList(r[0].json.get("surveyTemplateIds"));
		if (asked != null && !asked.isEmpty()) {
			for (Object o : asked) if (o != null && !ids.contains(str(o))) ids.add(str(o));
		} else {
			for (Map<String, Object> wo : userWorkOrders(a.email))
				for (Map<String, Object> sv : maps(wo.get("services")))
					if (sv.get("survey") != null && !ids.contains(str(sv.get("survey")))) ids.add(str(sv.get("survey")));
		}
		List<Map<String, Object>> templates = new ArrayList<>();
		for (String id : ids) {
			Map<String, Object> t = template(id);
			if (t != null) templates.add(t);
		}
		sendStream(ex, templates, gzip);
		return templates.size() + " of " + ids.size() + " templates for " + a.email;
	}

	/**
	 * POST api/getSurveyAnswers.html (SurveyAnswersTask): payload = enc{email, password, pwd,
	 * workOrderArray:[work order numbers]}; answers a header then one answers object per survey the
	 * server holds for those of the user's work orders: accepted survey uploads, and prefilled
	 * answers from data/answers.json where no upload exists yet for that template and work order.
	 */
	static String surveyAnswers(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(readBody(ex));
		boolean gzip = acceptsGzip(ex);
		Request[] r = new Request[1];
		Auth a = streamAuth(ex, form, gzip, r);
		if (a == null) return "error: " + r[0].error;
		List<?> numbers = asList(r[0].json.get("workOrderArray"));
		Set<String> woIds = new HashSet<>();
		for (Map<String, Object> wo : userWorkOrders(a.email)) {
			if (numbers == null || containsIgnoreCase(numbers, str(wo.get("workOrderNumber")))) woIds.add(str(wo.get("workOrderId")));
		}
		List<Map<String, Object>> out = new ArrayList<>();
		Set<String> uploaded = new HashSet<>();
		for (Object v : asMap(State.snapshot().get("surveys")).values()) {
			Map<String, Object> sv = asMap(v);
			if (!woIds.contains(str(sv.get("workOrderId")))) continue;
			Map<String, Object> ans = asMap(sv.get("answers"));
			Map<String, Object> meta = new LinkedHashMap<>(asMap(ans.get("meta")));
			// device-side details of the sending phone stay out
			meta.remove("surveyUploadUri");
			meta.remove("createdBy");
			meta.put("surveyTemplateId", sv.get("surveyTemplateId"));
			meta.put("parentId", sv.get("workOrderId"));
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("meta", meta);
			o.put("answers", ans.get("answers"));
			out.add(o);
			uploaded.add(sv.get("surveyTemplateId") + "\n" + sv.get("workOrderId"));
		}
		Path seeds = dataDir.resolve("answers.json");
		if (Files.exists(seeds)) {
			Object o = Json.parse(Files.readString(seeds));
			for (Map<String, Object> ans : maps(asMap(o) != null ? asMap(o).get("answers") : o)) {
				Map<String, Object> meta = asMap(ans.get("meta"));
				if (meta == null || !woIds.contains(str(meta.get("parentId")))) continue;
				if (uploaded.contains(meta.get("surveyTemplateId") + "\n" + meta.get("parentId"))) continue;
				out.add(ans);
			}
		}
		sendStream(ex, out, gzip);
		return out.size() + " survey answers for " + woIds.size() + " work orders of " + a.email;
	}

	/** POST upload/: multipart parts file (optional), payload (encrypted JSON), oemCode. */
	static String upload(HttpExchange ex) throws IOException {
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readBody(ex);
		Map<String, Part> parts = Multipart.parse(ctype, body);
		if (parts == null) {
			sendJson(ex, 200, uploadAnswer("Upload must be multipart/form-data with a payload part.", null));
			return "not multipart";
		}
		Config cfg = Config.load();
		Part payloadPart = parts.get("payload");
		Part oemPart = parts.get("oemCode");
		Request r = decryptRequest(cfg, payloadPart == null ? null : payloadPart.text(), oemPart == null ? null : oemPart.text());
		if (r.error != null) {
			sendJson(ex, 200, uploadAnswer(r.error, null));
			return "error: " + r.error;
		}
		Map<String, Object> payload = r.json;
		Part file = parts.get("file");
		String fileType = str(payload.get("fileType"));
		String uuid = str(payload.get("uuid"));

		// keep what was received
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		Path dir = receivedDir.resolve("uploads").resolve(stamp + "-" + sequence.incrementAndGet() + "-" + safeName(uuid == null ? "no-uuid" : uuid));
		Files.createDirectories(dir);
		Files.write(dir.resolve("payload.json"), Json.write(payload).getBytes(StandardCharsets.UTF_8));
		String sha = null;
		if (file != null) {
			Files.write(dir.resolve(safeName(file.filename == null ? "file" : file.filename)), file.data);
			sha = sha256Hex(file.data);
		}

		String error = null;
		Map<String, Object> validation = null;
		String signature = str(payload.get("securitySignature"));
		boolean signatureOk = true;
		if (file != null && signature != null && !signature.isEmpty() && !signature.equalsIgnoreCase(sha)) {
			signatureOk = false;
			// The app itself reports a file that no longer matches its signature as
			// authenticated:false; a file it vouched for that arrives altered was damaged on the way.
			if (!Boolean.FALSE.equals(payload.get("authenticated"))) {
				error = "The received file does not match its security signature (SHA-256); please retry.";
			}
		}
		if (error == null && (fileType == null || fileType.isEmpty())) {
			error = "The upload payload has no fileType.";
		}
		if (error == null && "survey".equalsIgnoreCase(fileType)) {
			if (file == null) {
				error = "A survey upload needs its answers file.";
			} else {
				SurveyCheck check = checkSurvey(new String(file.data, StandardCharsets.UTF_8), payload);
				error = check.error;
				validation = check.validation;
				if (error == null && validation == null) {
					State.recordSurvey(check.answers, payload);
				}
			}
		} else if (error == null && !"completion".equalsIgnoreCase(fileType) && file == null) {
			error = "A " + fileType + " upload needs its file.";
		}
		if (error == null && validation == null && "completion".equalsIgnoreCase(fileType)) {
			State.recordCompletion(payload);
		}

		Map<String, Object> answer = uploadAnswer(error, validation);
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("receivedAt", new Date().toString());
		record.put("fileType", fileType);
		record.put("file", file == null ? null : file.filename);
		record.put("fileSha256", sha);
		record.put("signatureMatches", file == null ? null : signatureOk);
		record.put("answer", answer);
		Files.write(dir.resolve("result.json"), Json.write(record).getBytes(StandardCharsets.UTF_8));
		sendJson(ex, 200, answer);
		return fileType + " " + uuid + (error != null ? " error: " + error : validation != null ? " validation: " + validation.get("error") : " uploaded");
	}

	static Map<String, Object> uploadAnswer(String error, Map<String, Object> validation) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("errors", error == null ? new ArrayList<>() : List.of(error));
		m.put("uploaded", error == null && validation == null);
		if (validation != null) m.put("validation", validation);
		return m;
	}

	/** POST support/requestSupport.html: form payload = enc{message, contactEmail, phone, version, deviceId, debug?}. */
	static String supportRequest(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(readBody(ex));
		Config cfg = Config.load();
		Request r = decryptRequest(cfg, form.get("payload"), form.get("oemCode"));
		String error = r.error;
		if (error == null && (str(r.json.get("message")) == null || str(r.json.get("message")).trim().isEmpty())) {
			error = "The support request has no message.";
		}
		if (error != null) {
			sendJson(ex, 200, errors(error));
			return "error: " + error;
		}
		Path dir = receivedDir.resolve("support");
		Files.createDirectories(dir);
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("receivedAt", new Date().toString());
		record.put("oemCode", form.get("oemCode"));
		record.put("request", r.json);
		Files.write(dir.resolve(stamp + "-" + sequence.incrementAndGet() + ".json"), Json.write(record).getBytes(StandardCharsets.UTF_8));
		sendJson(ex, 200, errors());
		return "stored, from " + r.json.get("contactEmail");
	}

	/** GET support/systemStatus.html: a small page built from the data files and what was received. */
	static String statusPage(HttpExchange ex) throws IOException {
		drain(ex);
		List<Map<String, Object>> users = users();
		List<Map<String, Object>> orders = allWorkOrders();
		Map<String, Integer> byType = new TreeMap<>();
		int uploads = 0, rejected = 0;
		Path up = receivedDir.resolve("uploads");
		if (Files.isDirectory(up)) {
			try (Stream<Path> s = Files.list(up)) {
				for (Path d : (Iterable<Path>) s::iterator) {
					Path res = d.resolve("result.json");
					if (!Files.exists(res)) continue;
					Map<String, Object> rec = asMap(Json.parse(Files.readString(res)));
					uploads++;
					String t = rec.get("fileType") == null ? "(no fileType)" : String.valueOf(rec.get("fileType"));
					byType.merge(t, 1, Integer::sum);
					Map<String, Object> ans = asMap(rec.get("answer"));
					if (ans != null && !Boolean.TRUE.equals(ans.get("uploaded"))) rejected++;
				}
			}
		}
		int support = countFiles(receivedDir.resolve("support"));
		int templates = countFiles(dataDir.resolve("surveys"));
		Map<String, Object> state = State.snapshot();
		long up_s = (System.currentTimeMillis() - startedAt) / 1000;
		StringBuilder h = new StringBuilder();
		h.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>System status</title></head><body>");
		h.append("<h2>System status</h2><p>Server is up (").append(up_s / 3600).append("h ").append(up_s / 60 % 60).append("m ")
				.append(up_s % 60).append("s), ").append(requestCount.get()).append(" requests served since start.</p>");
		h.append("<table border=\"1\" cellpadding=\"4\">");
		row(h, "Users", users.size());
		row(h, "Work orders", orders.size());
		row(h, "Survey templates", templates);
		row(h, "Uploads received", uploads);
		for (Map.Entry<String, Integer> e : byType.entrySet()) row(h, "&nbsp;&nbsp;" + esc(e.getKey()), e.getValue());
		row(h, "Uploads refused", rejected);
		row(h, "Surveys accepted", asMap(state.get("surveys")).size());
		row(h, "Work orders marked complete", asMap(state.get("completed")).size());
		row(h, "Devices seen", asMap(state.get("devices")).size());
		row(h, "Support requests", support);
		h.append("</table><p>").append(esc(new Date().toString())).append("</p></body></html>\n");
		send(ex, 200, "text/html; charset=UTF-8", h.toString().getBytes(StandardCharsets.UTF_8));
		return "200";
	}

	/** GET the surveyUrl a work order carries: a small page naming that work order. */
	static String surveyPage(HttpExchange ex, String path) throws IOException {
		drain(ex);
		for (Map<String, Object> wo : allWorkOrders()) {
			String url = str(wo.get("surveyUrl"));
			if (url != null && URI.create(url).getPath().equals(path)) {
				String h = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Survey</title></head><body><h2>Survey for work order "
						+ esc(String.valueOf(wo.get("workOrderNumber"))) + "</h2><p>" + esc(String.valueOf(wo.get("address1"))) + ", " + esc(String.valueOf(wo.get("city")))
						+ "</p></body></html>\n";
				send(ex, 200, "text/html; charset=UTF-8", h.getBytes(StandardCharsets.UTF_8));
				return "200 " + wo.get("workOrderId");
			}
		}
		send(ex, 404, "text/plain; charset=UTF-8", ("No survey at " + path + "\n").getBytes(StandardCharsets.UTF_8));
		return "404";
	}

	static void row(StringBuilder h, String label, int n) {
		h.append("<tr><td>").append(label).append("</td><td>").append(n).append("</td></tr>");
	}

	static int countFiles(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return 0;
		try (Stream<Path> s = Files.list(dir)) {
			return (int) s.filter(p -> p.toString().endsWith(".json")).count();
		}
	}

	// ---------------------------------------------------------------- requests and users

	static final class Config {
		String apiKey;
		String oemCode;
		boolean placeholder;

		static Config load() throws IOException {
			Config c = new Config();
			if (Files.exists(configPath)) {
				Map<String, Object> m = asMap(Json.parse(Files.readString(configPath)));
				c.apiKey = str(m.get("lanralor_api_key"));
				c.oemCode = str(m.get("oem_code"));
			} else {
				c.apiKey = PLACEHOLDER_API_KEY;
				c.oemCode = PLACEHOLDER_OEM_CODE;
				c.placeholder = true;
			}
			return c;
		}
	}

	static final class Request {
		Map<String, Object> json;
		String error;
	}

	/** Checks the oemCode field and decrypts the payload field into a JSON object. */
	static Request decryptRequest(Config cfg, String payload, String oemCode) {
		Request r = new Request();
		if (oemCode == null || oemCode.isEmpty()) {
			r.error = "The request has no oemCode.";
		} else if (!oemCode.equals(cfg.oemCode)) {
			r.error = "Unknown OEM code '" + oemCode + "'.";
		} else if (payload == null || payload.isEmpty()) {
			r.error = "The request has no payload.";
		} else {
			try {
				r.json = asMap(Json.parse(decryptDESede(cfg.apiKey, payload)));
				if (r.json == null) r.error = "The payload is not a JSON object.";
			} catch (Exception e) {
				r.error = "Could not read the payload: it is not encrypted with this server's API key.";
			}
		}
		return r;
	}

	static final class Auth {
		Map<String, Object> user;
		String email;
		String error;
	}

	static Auth authenticate(Map<String, Object> req) throws IOException {
		Auth a = new Auth();
		String email = str(req.get("email"));
		String password = str(req.get("password"));
		if (password == null && req.get("pwd") != null) password = sha1Hex(str(req.get("pwd")));
		if (email == null || email.trim().isEmpty()) {
			a.error = "Please enter your email address.";
			return a;
		}
		for (Map<String, Object> u : users()) {
			if (email.trim().equalsIgnoreCase(str(u.get("email")))) {
				String stored = str(u.get("passwordSha1"));
				if (stored == null && u.get("password") != null) stored = sha1Hex(str(u.get("password")));
				if (password == null || stored == null || !stored.equalsIgnoreCase(password)) {
					a.error = "Incorrect password for " + email.trim() + ".";
				} else {
					a.user = u;
					a.email = str(u.get("email"));
				}
				return a;
			}
		}
		a.error = "Unknown user " + email.trim() + ".";
		return a;
	}

	static Map<String, Object> validationResponse(Map<String, Object> user) {
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("errors", new ArrayList<>());
		Map<String, Object> auth = asMap(user.get("auth"));
		Map<String, Object> outAuth = new LinkedHashMap<>();
		outAuth.put("type", auth != null && auth.get("type") != null ? auth.get("type") : "user");
		outAuth.put("entity", auth != null && auth.get("entity") != null ? auth.get("entity") : user.get("email"));
		resp.put("auth", outAuth);
		Map<String, Object> privs = asMap(user.get("privs"));
		resp.put("privs", privs != null ? privs : new LinkedHashMap<>());
		Map<String, Object> ui = new LinkedHashMap<>();
		ui.put("certifiedAccuracy", 100L);
		ui.put("certifiedRange", 300L);
		ui.put("workOrderRefreshMinutes", 0L);
		Map<String, Object> userUi = asMap(user.get("uiConfig"));
		if (userUi != null) ui.putAll(userUi);
		resp.put("uiConfig", ui);
		return resp;
	}

	static List<Map<String, Object>> users() throws IOException {
		Path p = dataDir.resolve("users.json");
		if (!Files.exists(p)) return new ArrayList<>();
		Object o = Json.parse(Files.readString(p));
		Map<String, Object> m = asMap(o);
		return maps(m != null ? m.get("users") : o);
	}

	static List<Map<String, Object>> allWorkOrders() throws IOException {
		Path p = dataDir.resolve("workorders.json");
		if (!Files.exists(p)) return new ArrayList<>();
		Object o = Json.parse(Files.readString(p));
		Map<String, Object> m = asMap(o);
		return maps(m != null ? m.get("workOrders") : o);
	}

	/** The user's work orders as the app reads them: the "users" list left out, server state applied. */
	static List<Map<String, Object>> userWorkOrders(String email) throws IOException {
		Map<String, Object> state = State.snapshot();
		Map<String, Object> completed = asMap(state.get("completed"));
		Map<String, Object> surveys = asMap(state.get("surveys"));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> wo : allWorkOrders()) {
			List<?> who = asList(wo.get("users"));
			if (who == null || !containsIgnoreCase(who, email)) continue;
			Map<String, Object> copy = new LinkedHashMap<>(wo);
			copy.remove("users");
			String woId = str(copy.get("workOrderId"));
			if (completed.containsKey(woId)) copy.put("status", "Complete");
			List<Map<String, Object>> services = new ArrayList<>();
			for (Map<String, Object> s : maps(copy.get("services"))) {
				Map<String, Object> sc = new LinkedHashMap<>(s);
				String tpl = str(sc.get("survey"));
				if (tpl != null) {
					for (Object v : surveys.values()) {
						Map<String, Object> sv = asMap(v);
						if (woId != null && woId.equals(sv.get("workOrderId")) && tpl.equals(sv.get("surveyTemplateId"))) {
							sc.put("surveyComplete", Boolean.TRUE);
						}
					}
				}
				services.add(sc);
			}
			copy.put("services", services);
			out.add(copy);
		}
		return out;
	}

	// ---------------------------------------------------------------- surveys

	static Map<String, Object> template(String id) throws IOException {
		if (id == null) return null;
		Path dir = dataDir.resolve("surveys");
		if (!Files.isDirectory(dir)) return null;
		try (Stream<Path> s = Files.list(dir)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				if (!p.toString().endsWith(".json")) continue;
				Map<String, Object> t = asMap(Json.parse(Files.readString(p)));
				Map<String, Object> meta = t == null ? null : asMap(t.get("meta"));
				if (meta != null && id.equals(str(meta.get("surveyTemplateId")))) return t;
			}
		}
		return null;
	}

	static final class SurveyCheck {
		Map<String, Object> answers;
		Map<String, Object> validation;
		String error;
	}

	/**
	 * Checks survey answers (the app's survey JSON) against their template: every active question (on by
	 * default, or switched on by another answer or by a key of the upload payload) that must be
	 * answered has an answer, and each answered question has a photo count within the range that
	 * answerRequiresPics gives for its first answer (or for "*"). Broken rules come back as a
	 * "validation" object: the answers themselves, "error" holding the messages and
	 * "questionErrors" {questionId: message}, meta.createdBy "validationError".
	 */
	static SurveyCheck checkSurvey(String answersJson, Map<String, Object> payload) throws IOException {
		SurveyCheck c = new SurveyCheck();
		Object parsed;
		try {
			parsed = Json.parse(answersJson);
		} catch (RuntimeException e) {
			c.error = "The survey answers are not valid JSON.";
			return c;
		}
		Map<String, Object> ans = asMap(parsed);
		Map<String, Object> meta = ans == null ? null : asMap(ans.get("meta"));
		if (meta == null || !(ans.get("answers") instanceof List)) {
			c.error = "The survey answers need a meta object and an answers array.";
			return c;
		}
		c.answers = ans;
		String tplId = str(meta.get("surveyTemplateId"));
		if (tplId == null) tplId = str(payload.get("template"));
		Map<String, Object> tpl = template(tplId);
		if (tpl == null) {
			c.error = "Unknown survey template '" + tplId + "'.";
			return c;
		}
		Map<String, List<String>> given = new LinkedHashMap<>();
		Map<String, Integer> pics = new LinkedHashMap<>();
		for (Map<String, Object> a : maps(ans.get("answers"))) {
			String id = str(a.get("id"));
			if (id == null) continue;
			List<String> vals = new ArrayList<>();
			List<?> av = asList(a.get("answer"));
			if (av != null) for (Object v : av) if (v != null && !str(v).trim().isEmpty()) vals.add(str(v));
			given.put(id.toLowerCase(Locale.ROOT), vals);
			List<?> p = asList(a.get("picIds"));
			pics.put(id.toLowerCase(Locale.ROOT), p == null ? 0 : p.size());
		}
		List<Map<String, Object>> questions = maps(tpl.get("questions"));
		Set<String> enabledByAnswers = new HashSet<>();
		for (Map<String, Object> q : questions) {
			List<String> vals = given.get(String.valueOf(q.get("id")).toLowerCase(Locale.ROOT));
			Map<String, Object> enables = asMap(q.get("answerEnables"));
			if (vals == null || enables == null) continue;
			for (String v : vals) {
				List<?> ids = asList(enables.get(v));
				if (ids != null) for (Object i : ids) enabledByAnswers.add(str(i).toLowerCase(Locale.ROOT));
			}
		}
		// enabledByParameter {"KEY_4":["Pool Service"]}: the upload payload carries KEY_0..KEY_5 as key0..key5
		for (Map<String, Object> q : questions) {
			Map<String, Object> params = asMap(q.get("enabledByParameter"));
			if (params == null) continue;
			for (Map.Entry<String, Object> e : params.entrySet()) {
				Object v = payload.get(e.getKey().toLowerCase(Locale.ROOT).replace("_", ""));
				List<?> wanted = asList(e.getValue());
				if (v != null && wanted != null && containsIgnoreCase(wanted, str(v))) enabledByAnswers.add(String.valueOf(q.get("id")).toLowerCase(Locale.ROOT));
			}
		}
		Map<String, Object> problems = new LinkedHashMap<>();
		for (Map<String, Object> q : questions) {
			String id = str(q.get("id"));
			if (id == null) continue;
			String key = id.toLowerCase(Locale.ROOT);
			List<String> vals = given.get(key);
			boolean answered = vals != null && !vals.isEmpty();
			boolean active = !Boolean.FALSE.equals(q.get("enabledByDefault")) || enabledByAnswers.contains(key) || answered;
			boolean mustAnswer = !Boolean.FALSE.equals(q.get("required"));
			if (!active) continue;
			if (!answered) {
				if (mustAnswer) problems.put(id, "An answer is required.");
				continue;
			}
			Map<String, Object> rules = asMap(q.get("answerRequiresPics"));
			if (rules == null) continue;
			Map<String, Object> rule = asMap(rules.get(vals.get(0)));
			if (rule == null) rule = asMap(rules.get("*"));
			if (rule == null) continue;
			long min = num(rule.get("minPics")), max = num(rule.get("maxPics"));
			int n = pics.getOrDefault(key, 0);
			if (n < min || n > max) {
				problems.put(id, (min == max ? min + " photos required" : min + " to " + max + " photos required") + " [" + n + " taken].");
			}
		}
		if (!problems.isEmpty()) {
			Map<String, Object> v = new LinkedHashMap<>(ans);
			StringBuilder msg = new StringBuilder();
			for (Map.Entry<String, Object> e : problems.entrySet()) {
				if (msg.length() > 0) msg.append(' ');
				msg.append(e.getKey()).append(": ").append(e.getValue());
			}
			v.put("error", msg.toString());
			Map<String, Object> vmeta = new LinkedHashMap<>(meta);
			vmeta.put("createdBy", "validationError");
			v.put("meta", vmeta);
			v.put("questionErrors", problems);
			c.validation = v;
		}
		return c;
	}

	// ---------------------------------------------------------------- server state (received/state.json)

	static final class State {
		static synchronized Map<String, Object> snapshot() throws IOException {
			Path p = receivedDir.resolve("state.json");
			Map<String, Object> m = Files.exists(p) ? asMap(Json.parse(Files.readString(p))) : null;
			if (m == null) m = new LinkedHashMap<>();
			for (String k : new String[] { "devices", "completed", "surveys" }) {
				if (asMap(m.get(k)) == null) m.put(k, new LinkedHashMap<String, Object>());
			}
			return m;
		}

		static synchronized void save(Map<String, Object> m) throws IOException {
			Files.createDirectories(receivedDir);
			Path tmp = receivedDir.resolve("state.json.tmp");
			Files.write(tmp, Json.write(m).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, receivedDir.resolve("state.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}

		static synchronized void recordDevice(Map<String, Object> req, String email) throws IOException {
			String id = str(req.get("deviceUuid"));
			if (id == null) return;
			Map<String, Object> m = snapshot();
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("email", email);
			d.put("nickname", req.get("deviceNickname"));
			d.put("serialNumber", req.get("serialNumber"));
			d.put("lastValidated", System.currentTimeMillis());
			asMap(m.get("devices")).put(id, d);
			save(m);
		}

		static synchronized void recordCompletion(Map<String, Object> payload) throws IOException {
			String woId = str(payload.get("key1"));
			if (woId == null) return;
			Map<String, Object> m = snapshot();
			asMap(m.get("completed")).put(woId, System.currentTimeMillis());
			save(m);
		}

		static synchronized void recordSurvey(Map<String, Object> answers, Map<String, Object> payload) throws IOException {
			Map<String, Object> meta = asMap(answers.get("meta"));
			String id = str(meta.get("surveyId"));
			if (id == null) id = str(payload.get("uuid"));
			if (id == null) return;
			Map<String, Object> m = snapshot();
			Map<String, Object> s = new LinkedHashMap<>();
			s.put("surveyTemplateId", meta.get("surveyTemplateId") != null ? meta.get("surveyTemplateId") : payload.get("template"));
			s.put("workOrderId", meta.get("parentId") != null ? meta.get("parentId") : payload.get("key1"));
			s.put("receivedAt", System.currentTimeMillis());
			s.put("answers", answers);
			asMap(m.get("surveys")).put(id, s);
			save(m);
		}
	}

	// ---------------------------------------------------------------- HTTP helpers

	static byte[] readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	static void drain(HttpExchange ex) throws IOException {
		readBody(ex);
	}

	static Map<String, String> parseForm(byte[] body) {
		Map<String, String> m = new LinkedHashMap<>();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static boolean acceptsGzip(HttpExchange ex) {
		List<String> h = ex.getRequestHeaders().get("Accept-Encoding");
		if (h == null) return false;
		for (String v : h) if (v.toLowerCase(Locale.ROOT).contains("gzip")) return true;
		return false;
	}

	static Map<String, Object> errors(String... msgs) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("errors", new ArrayList<>(List.of(msgs)));
		return m;
	}

	static void sendJson(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", (Json.write(body) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		sendBytes(ex, status, type, body, false);
	}

	static void sendBytes(HttpExchange ex, int status, String type, byte[] body, boolean gzip) throws IOException {
		if (gzip) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(body);
			}
			body = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// ---------------------------------------------------------------- multipart/form-data

	static final class Part {
		String name;
		String filename;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	static final class Multipart {
		static Map<String, Part> parse(String contentType, byte[] body) {
			if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) return null;
			String boundary = null;
			for (String p : contentType.split(";")) {
				p = p.trim();
				if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
					boundary = p.substring(9);
					if (boundary.startsWith("\"") && boundary.endsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
				}
			}
			if (boundary == null) return null;
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			Map<String, Part> parts = new LinkedHashMap<>();
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
				if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
				int next = indexOf(body, delim, start);
				if (next < 0) break;
				int end = next;
				if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
				byte[] crlf2 = { '\r', '\n', '\r', '\n' };
				int hdrEnd = indexOf(body, crlf2, start);
				if (hdrEnd >= 0 && hdrEnd <= end) {
					String headers = new String(body, start, hdrEnd - start, StandardCharsets.ISO_8859_1);
					Part part = new Part();
					for (String line : headers.split("\r\n")) {
						if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
							part.name = param(line, "name");
							part.filename = param(line, "filename");
						}
					}
					int dataStart = hdrEnd + 4;
					part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
					if (part.name != null) parts.put(part.name, part);
				}
				pos = next;
			}
			return parts;
		}

		static String param(String header, String name) {
			for (String p : header.split(";")) {
				p = p.trim();
				if (p.startsWith(name + "=")) {
					String v = p.substring(name.length() + 1);
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
					return v;
				}
			}
			return null;
		}

		static int indexOf(byte[] hay, byte[] needle, int from) {
			outer: for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
				for (int j = 0; j < needle.length; j++) {
					if (hay[i + j] != needle[j]) continue outer;
				}
				return i;
			}
			return -1;
		}
	}

	// ---------------------------------------------------------------- crypto

	static String decryptDESede(String key, String base64) throws Exception {
		SecretKeySpec spec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede");
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, spec);
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
	}

	static String sha1Hex(String s) {
		return hex(digest("SHA-1", s.getBytes(StandardCharsets.UTF_8)));
	}

	static String sha256Hex(byte[] b) {
		return hex(digest("SHA-256", b));
	}

	static byte[] digest(String alg, byte[] b) {
		try {
			return MessageDigest.getInstance(alg).digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---------------------------------------------------------------- small helpers

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	static List<?> asList(Object o) {
		return o instanceof List ? (List<?>) o : null;
	}

	static List<Map<String, Object>> maps(Object o) {
		List<Map<String, Object>> out = new ArrayList<>();
		List<?> l = asList(o);
		if (l != null) for (Object x : l) if (asMap(x) != null) out.add(asMap(x));
		return out;
	}

	static String str(Object o) {
		if (o == null) return null;
		if (o instanceof Double && ((Double) o) == Math.rint((Double) o) && !Double.isInfinite((Double) o)) return String.valueOf(((Double) o).longValue());
		return String.valueOf(o);
	}

	static long num(Object o) {
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			return Long.parseLong(String.valueOf(o).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static boolean containsIgnoreCase(List<?> list, String s) {
		if (s == null) return false;
		for (Object o : list) if (o != null && s.equalsIgnoreCase(str(o))) return true;
		return false;
	}

	static String safeName(String s) {
		String n = s.replaceAll("[^A-Za-z0-9._-]", "_");
		return n.isEmpty() || n.startsWith(".") ? "_" + n : n;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- JSON

	/** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
	static final class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json p = new Json(text);
			p.ws();
			Object v = p.value();
			p.ws();
			if (p.i != p.s.length()) throw p.err("trailing characters");
			return v;
		}

		RuntimeException err(String m) {
			return new IllegalArgumentException("JSON " + m + " at " + i);
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		Object value() {
			if (i >= s.length()) throw err("unexpected end");
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				ws();
				if (peek('}')) return m;
				while (true) {
					ws();
					if (i >= s.length() || s.charAt(i) != '"') throw err("expected key");
					String k = string();
					ws();
					expect(':');
					ws();
					m.put(k, value());
					ws();
					if (peek('}')) return m;
					expect(',');
				}
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				ws();
				if (peek(']')) return l;
				while (true) {
					ws();
					l.add(value());
					ws();
					if (peek(']')) return l;
					expect(',');
				}
			}
			if (c == '"') return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(st, i);
			if (n.isEmpty()) throw err("unexpected character");
			try {
				if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.valueOf(n);
				return Long.valueOf(n);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(n);
				} catch (NumberFormatException e2) {
					throw err("bad number");
				}
			}
		}

		boolean peek(char c) {
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!peek(c)) throw err("expected '" + c + "'");
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (i >= s.length()) throw err("unterminated string");
				char c = s.charAt(i++);
				if (c == '"') return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (i >= s.length()) throw err("bad escape");
				char e = s.charAt(i++);
				switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						if (i + 4 > s.length()) throw err("bad escape");
						sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
						break;
					default: sb.append(e);
				}
			}
		}

		static String write(Object o) {
			StringBuilder sb = new StringBuilder();
			write(sb, o);
			return sb.toString();
		}

		static void write(StringBuilder sb, Object o) {
			if (o == null) {
				sb.append("null");
			} else if (o instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					if (!first) sb.append(',');
					first = false;
					quote(sb, String.valueOf(e.getKey()));
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			} else if (o instanceof List) {
				sb.append('[');
				boolean first = true;
				for (Object x : (List<?>) o) {
					if (!first) sb.append(',');
					first = false;
					write(sb, x);
				}
				sb.append(']');
			} else if (o instanceof Boolean || o instanceof Long || o instanceof Integer) {
				sb.append(o);
			} else if (o instanceof Number) {
				double d = ((Number) o).doubleValue();
				if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
				else sb.append(o);
			} else {
				quote(sb, String.valueOf(o));
			}
		}

		static void quote(StringBuilder sb, String s) {
			sb.append('"');
			for (int k = 0; k < s.length(); k++) {
				char c = s.charAt(k);
				switch (c) {
					case '"': sb.append("\\\""); break;
					case '\\': sb.append("\\\\"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					case '\t': sb.append("\\t"); break;
					default:
						if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
						else sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
