/*
 * Stand-in for the CRM app's cloud server, which can't be had here. It speaks the protocol the
 * client's IfsCloudClient speaks (Downlink.svc resources: certificate, authentication, activation,
 * initialization, message download, uploads, push registry; binaryresource: document files) and
 * keeps its own users, devices, message queues, CRM tables and document files, started from
 * stubs/server/seed.json. See stubs/README.md.
 *
 * Run: mvn -q test-compile exec:java -Dstart.main=stubserver.CrmCloudServer -Dstart.args="<port> [seed.json]"
 * Admin (outside Downlink.svc): POST /admin/password?user=U&password=P, POST /admin/expire?user=U.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class CrmCloudServer {

	/** A queued message for a device, as the client's download reads it. */
	static class Message {
		final long id;
		final String type;
		final Long relatedId;
		final String text;

		Message(long id, String type, Long relatedId, String text) {
			this.id = id;
			this.type = type;
			this.relatedId = relatedId;
			this.text = text;
		}

		JsonObject toJson() {
			JsonObject json = new JsonObject();
			json.addProperty("MessageId", id);
			json.addProperty("TransactionType", type);
			if (relatedId != null)
				json.addProperty("RelatedMessageId", relatedId);
			json.addProperty("MessageText", text);
			return json;
		}
	}

	static class Device {
		final int id;
		final String user;
		final String appId;
		final List<Message> queue = new ArrayList<Message>();

		Device(int id, String user, String appId) {
			this.id = id;
			this.user = user;
			this.appId = appId;
		}
	}

	/** Thrown to answer a call with an error status. */
	public static class Failure extends Exception {
		final int status;
		final String header;

		Failure(int status, String header, String message) {
			super(message);
			this.status = status;
			this.header = header;
		}
	}

	private final JsonObject seed;
	private final String systemId;
	private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	private final Map<Integer, Device> devices = new LinkedHashMap<Integer, Device>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, JsonObject> tables = new LinkedHashMap<String, JsonObject>();
	private final Map<String, Message> processed = new HashMap<String, Message>();
	private final Map<Integer, JsonObject> pushRegistrations = new HashMap<Integer, JsonObject>();
	/** The files of document revisions, by class, number, sheet, revision and file name. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final PrivateKey privateKey;
	private final String certificate;
	private HttpServer http;
	private int nextDeviceId = 1;
	private long nextMessageId = 1;
	private long nextObjId = 1;
	private long nextDocumentNo = 2000;

	public CrmCloudServer(File seedFile) throws Exception {
		seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		systemId = seed.get("systemId").getAsString();
		for (JsonElement user : seed.getAsJsonArray("users"))
			users.put(user.getAsJsonObject().get("directoryId").getAsString().toUpperCase(), user.getAsJsonObject().deepCopy());
		for (JsonElement table : seed.getAsJsonArray("tables")) {
			JsonObject copy = table.getAsJsonObject().deepCopy();
			if (!copy.has("rows"))
				copy.add("rows", new JsonArray());
			for (JsonElement row : copy.getAsJsonArray("rows"))
				stamp(row.getAsJsonObject());
			tables.put(copy.get("name").getAsString(), copy);
		}
		if (seed.has("documents"))
			for (JsonElement document : seed.getAsJsonArray("documents")) {
				JsonObject d = document.getAsJsonObject();
				files.put(fileKey(d.get("doc_class").getAsString(), d.get("doc_no").getAsString(), d.get("doc_sheet").getAsString(),
						d.get("doc_rev").getAsString(), d.get("file_name").getAsString()), d.get("text").getAsString().getBytes(StandardCharsets.UTF_8));
			}
		// a key pair and certificate of its own, made by the JDK's keytool
		File store = File.createTempFile("crmcloud", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "crmcloud", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=CRM cloud stand-in", "-validity", "3650",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "crmcloud", "-keypass", "crmcloud")
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "crmcloud".toCharArray());
		}
		store.delete();
		privateKey = (PrivateKey) keyStore.getKey("crmcloud", "crmcloud".toCharArray());
		Certificate cert = keyStore.getCertificate("crmcloud");
		certificate = Base64.getEncoder().encodeToString(cert.getEncoded());
	}

	/** Listens on loopback; port 0 takes a free one. */
	public synchronized CrmCloudServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void setPassword(String user, String password) {
		JsonObject u = users.get(user.toUpperCase());
		u.addProperty("password", password);
		u.remove("expired");
		sessions.values().removeIf(user.toUpperCase()::equals);
	}

	public synchronized void expirePassword(String user) {
		users.get(user.toUpperCase()).addProperty("expired", true);
		sessions.values().removeIf(user.toUpperCase()::equals);
	}

	/**
	 * An upload from another device of the user (made on first use), as POST pkg.<Table> would
	 * bring it: for changes made elsewhere than on the device under test.
	 */
	public synchronized void uploadAs(String user, String appId, String table, JsonObject message) throws Failure {
		Device other = null;
		for (Device d : devices.values())
			if (d.user.equals(user.toUpperCase()) && d.appId.equals(appId))
				other = d;
		if (other == null) {
			other = new Device(nextDeviceId++, user.toUpperCase(), appId);
			devices.put(other.id, other);
		}
		message = message.deepCopy();
		message.addProperty("__table", table);
		upload(other, message);
	}

	/** The rows the server holds for a table. */
	public synchronized List<JsonObject> rows(String table) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement row : tables.get(table).getAsJsonArray("rows"))
			rows.add(row.getAsJsonObject().deepCopy());
		return rows;
	}

	/** The push registration the device holds, or null. */
	public synchronized JsonObject pushRegistration(int deviceId) {
		return pushRegistrations.get(deviceId);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
		CrmCloudServer server = new CrmCloudServer(seed).start(port);
		System.out.println("CRM cloud stand-in listening on http://127.0.0.1:" + server.port() + "/ (system id " + server.systemId + ")");
	}

	// ---- HTTP ------------------------------------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = null;
		int status = 200;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			byte[] request = exchange.getRequestBody().readAllBytes();
			String result;
			synchronized (this) {
				if (path.contains(BINARY)) {
					body = binary(exchange, path.substring(path.indexOf(BINARY) + BINARY.length()), params, request);
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					result = null;
				} else if (path.startsWith("/admin/"))
					result = admin(path.substring(7), params);
				else
					result = resource(exchange, path, params, request);
			}
			if (result != null) {
				body = result.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} catch (Failure failure) {
			status = failure.status;
			if (failure.header != null)
				exchange.getResponseHeaders().set(failure.header, failure.getMessage());
			body = failure.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 500;
			exchange.getResponseHeaders().set("X-IFSCloud-CloudError", "ERROR_SYSTEM_EXCEPTION:" + e);
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw == null)
			return params;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private String admin(String command, Map<String, String> params) throws Failure {
		String user = params.get("user");
		if (user == null || !users.containsKey(user.toUpperCase()))
			throw new Failure(404, null, "unknown user");
		if ("password".equals(command))
			setPassword(user, params.get("password"));
		else if ("expire".equals(command))
			expirePassword(user);
		else
			throw new Failure(404, null, "unknown command");
		return "[]";
	}

	private String resource(HttpExchange exchange, String path, Map<String, String> params, byte[] request) throws Failure, IOException {
		int at = path.indexOf("/Downlink.svc/resource/");
		if (at < 0)
			throw new Failure(404, "X-IFSCloud-AppError", "ERROR_APP_RESOURCE_NOT_FOUND:" + path);
		String name = path.substring(at + "/Downlink.svc/resource/".length());
		JsonElement body = request.length == 0 ? new JsonObject() : JsonParser.parseString(new String(request, StandardCharsets.UTF_8));
		if (name.equals("Ifs.Cloud.BaseResources.SystemCertificate")) {
			String system = body.getAsJsonObject().has("SystemID") ? body.getAsJsonObject().get("SystemID").getAsString() : "";
			if (!systemId.equalsIgnoreCase(system))
				throw new Failure(500, "X-IFSCloud-CloudError", "ERROR_SYSTEM_DOES_NOT_EXIST:System " + system + " does not exist");
			JsonObject cert = new JsonObject();
			cert.addProperty("Certificate", certificate);
			return array(cert);
		}
		String user = authenticate(exchange);
		if (name.startsWith("Ifs.Cloud.BaseResources.AuthenticationDummy")) {
			JsonObject ok = new JsonObject();
			ok.addProperty("Status", "ok");
			return array(ok);
		}
		if (name.equals("Ifs.Cloud.BaseResources.PushRegistry"))
			return push(user, body.getAsJsonObject());
		String pkg = seed.get("cloudPackage").getAsString() + ".";
		if (!name.startsWith(pkg))
			throw new Failure(404, "X-IFSCloud-AppError", "ERROR_APP_RESOURCE_NOT_FOUND:" + name);
		name = name.substring(pkg.length());
		String appId = appId(exchange);
		if (name.equals("Activation"))
			return activate(user, appId);
		JsonObject identifying = body.getAsJsonObject();
		if (name.equals("InMessage"))
			for (Map.Entry<String, JsonElement> list : identifying.entrySet())
				if (list.getValue().isJsonArray() && list.getValue().getAsJsonArray().size() > 0)
					identifying = list.getValue().getAsJsonArray().get(0).getAsJsonObject();
		Device device = device(user, identifying);
		if (name.equals("Initialization"))
			return initialize(device);
		if (name.equals("Message"))
			return download(device, body.getAsJsonObject(), Integer.parseInt(params.getOrDefault("pageSize", "40")));
		List<JsonObject> messages = new ArrayList<JsonObject>();
		if (name.equals("InMessage")) {
			for (Map.Entry<String, JsonElement> list : body.getAsJsonObject().entrySet()) {
				if (!list.getKey().endsWith("List"))
					continue;
				for (JsonElement message : list.getValue().getAsJsonArray()) {
					message.getAsJsonObject().addProperty("__table", snake(list.getKey().substring(0, list.getKey().length() - 4)));
					messages.add(message.getAsJsonObject());
				}
			}
		} else {
			body.getAsJsonObject().addProperty("__table", snake(name));
			messages.add(body.getAsJsonObject());
		}
		messages.sort(Comparator.comparingLong(m -> m.get("__message_id").getAsLong()));
		for (JsonObject message : messages)
			upload(device, message);
		return "[]";
	}

	private static String array(JsonObject item) {
		JsonArray array = new JsonArray();
		array.add(item);
		return array.toString();
	}

	private static String appId(HttpExchange exchange) {
		String app = exchange.getRequestHeaders().getFirst("X-IFSCloud-App");
		String[] parts = app == null ? new String[0] : app.split("\\^");
		return parts.length > 1 ? parts[1] : "";
	}

	/** The signed-in user of the call; a valid token opens a session. */
	private String authenticate(HttpExchange exchange) throws Failure {
		String auth = exchange.getRequestHeaders().getFirst("X-IFSCloud-Authorization");
		if (auth != null && auth.startsWith("session:") && sessions.containsKey(auth.substring(8)))
			return sessions.get(auth.substring(8));
		if (auth == null || !auth.startsWith("authenticate:"))
			throw new Failure(401, null, "ERROR_SECURITY_EXCEPTION:ERROR_INVALID_CREDENTIALS:Not signed in");
		String token = new String(Base64.getDecoder().decode(auth.substring(13)), StandardCharsets.UTF_8);
		int first = token.indexOf('^'), last = token.lastIndexOf('^');
		String user = first < last ? token.substring(first + 1, last).toUpperCase() : "";
		JsonObject account = users.get(user);
		String password;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			password = new String(cipher.doFinal(Base64.getDecoder().decode(token.substring(last + 1))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new Failure(401, null, "ERROR_SECURITY_EXCEPTION:ERROR_INVALID_CREDENTIALS:Unreadable credentials");
		}
		if (account == null || !systemId.equalsIgnoreCase(token.substring(0, Math.max(first, 0)))
				|| !account.get("password").getAsString().equals(password))
			throw new Failure(401, null, "ERROR_SECURITY_EXCEPTION:ERROR_INVALID_CREDENTIALS:Invalid user name or password");
		if (account.has("expired"))
			throw new Failure(401, null, "ERROR_SECURITY_EXCEPTION:ERROR_PASSWORD_EXPIRED:The password has expired");
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		exchange.getResponseHeaders().set("X-IFSCloud-Authorization", "session:" + session);
		return user;
	}

	private Device device(String user, JsonObject body) throws Failure {
		Device device = body.has("__device_id") ? devices.get(body.get("__device_id").getAsInt()) : null;
		if (device == null || !device.user.equals(user))
			throw new Failure(500, "X-IFSCloud-CloudError", "ERROR_PROPAGATED_SYSTEM_EXCEPTION:DEVICE_APP_NOT_ACTIVATED:The device is not activated");
		return device;
	}

	// ---- Documents ------------------------------------------------------------------------

	private static final String BINARY = "/Downlink.svc/binaryresource/";

	private static String fileKey(String docClass, String docNo, String docSheet, String docRev, String fileName) {
		return docClass + "/" + docNo + "/" + docSheet + "/" + docRev + "/" + fileName;
	}

	/** The bytes a document revision's file holds, as the server keeps them; null when it has none. */
	public synchronized byte[] documentFile(String docClass, String docNo, String docSheet, String docRev, String fileName) {
		return files.get(fileKey(docClass, docNo, docSheet, docRev, fileName));
	}

	/**
	 * MobileDocumentHandling: operation=download streams a revision's file; operation=upload
	 * stores the request's bytes as the file (once per device message). DocmanOperations, the
	 * framework's document service: VIEW and CHECKOUT stream the file, CHECKIN stores it.
	 */
	private byte[] binary(HttpExchange exchange, String name, Map<String, String> params, byte[] request) throws Failure {
		String user = authenticate(exchange);
		if (name.equals("mWorkOrder.DocmanOperations")) {
			String file = fileKey(params.get("DocClass"), params.get("DocNo"), params.get("DocSheet"), params.get("DocRev"), params.get("FileName"));
			if ("CHECKIN".equals(params.get("Operation"))) {
				files.put(file, request);
				return new byte[0];
			}
			return storedFile(file);
		}
		if (!name.equals(seed.get("cloudPackage").getAsString() + ".MobileDocumentHandling"))
			throw new Failure(404, "X-IFSCloud-AppError", "ERROR_APP_RESOURCE_NOT_FOUND:" + name);
		String key = fileKey(params.get("doc_class"), params.get("doc_no"), params.get("doc_sheet"), params.get("doc_rev"), params.get("file_name"));
		if ("download".equals(params.get("operation"))) {
			return storedFile(key);
		}
		JsonObject identifying = new JsonObject();
		identifying.addProperty("__device_id", params.getOrDefault("__device_id", "0"));
		Device device = device(user, identifying);
		if (processed.putIfAbsent(device.id + ":file:" + params.get("__message_id"), new Message(0, "", null, "")) == null) {
			files.put(key, request);
			// the revision now has its file: its row gets the file's number, and every device of the user hears of it
			JsonObject table = tables.get("mobile_document_revision");
			JsonObject values = new JsonObject();
			for (JsonElement column : table.getAsJsonArray("keys"))
				values.addProperty(column.getAsString(), params.get(column.getAsString()));
			JsonObject row = find(table, values);
			if (row != null) {
				row.addProperty("file_no", params.get("file_no"));
				nextVersion(row);
				JsonArray rows = new JsonArray();
				rows.add(row.deepCopy());
				String update = sync("mobile_document_revision", rows);
				for (Device other : devices.values())
					if (other.user.equals(user))
						queue(other, "UPDATE", null, update);
			}
		}
		return new byte[0];
	}

	private byte[] storedFile(String key) throws Failure {
		if (!files.containsKey(key))
			throw new Failure(500, "X-IFSCloud-CloudError", "ERROR_PROPAGATED_SYSTEM_EXCEPTION:ORA-20111: EdmFile.NOT_EXIST: The document file does not exist");
		return files.get(key);
	}

	// ---- Activation, initialization, download ------------------------------------------------

	/** Each activation is a fresh device, as the client wipes its data and numbers its messages anew. */
	private String activate(String user, String appId) {
		Device device = new Device(nextDeviceId++, user, appId);
		devices.put(device.id, device);
		JsonObject answer = new JsonObject();
		answer.addProperty("DeviceId", device.id);
		return array(answer);
	}

	private void queue(Device device, String type, Long relatedId, String text) {
		device.queue.add(new Message(nextMessageId++, type, relatedId, text));
	}

	private static String sync(String table, JsonArray rows) {
		JsonObject tables = new JsonObject();
		tables.add(table, rows);
		JsonObject sync = new JsonObject();
		sync.add("sync", tables);
		return sync.toString();
	}

	private String initialize(Device device) {
		device.queue.clear();
		JsonObject user = users.get(device.user);
		queue(device, "INITSTARTED", null, "");
		JsonArray params = new JsonArray();
		for (Map.Entry<String, JsonElement> param : seed.getAsJsonObject("parameters").entrySet())
			params.add(row("parameter", param.getKey(), "value", param.getValue().getAsString()));
		queue(device, "INSERT", null, sync("mobile_application_param", params));
		JsonArray grants = new JsonArray();
		for (JsonElement grant : user.getAsJsonArray("grants"))
			grants.add(row("app_name", seed.get("appName").getAsString(), "activity", grant.getAsString(), "granted", "true", "required", "false"));
		queue(device, "INSERT", null, sync("mobile_client_security", grants));
		JsonArray meta = new JsonArray();
		JsonArray dependencies = new JsonArray();
		for (JsonObject table : tables.values()) {
			int index = 0;
			for (Map.Entry<String, JsonElement> column : table.getAsJsonObject("columns").entrySet()) {
				boolean key = table.getAsJsonArray("keys").contains(new com.google.gson.JsonPrimitive(column.getKey()));
				// a type "Enumeration:Name" names the enumeration of the column's values; "Text/MULTILINE" a long text's field-type hint
				String[] hint = column.getValue().getAsString().split("/");
				String[] type = hint[0].split(":");
				JsonObject attribute = row("entity", table.get("entity").getAsString(), "attribute_name", column.getKey(), "client_table_name",
						table.get("name").getAsString(), "client_column_name", column.getKey(), "column_name", column.getKey(),
						"primary_key", String.valueOf(key), "mobile_datatype", type[0], "column_index",
						String.valueOf(index++), "prompt", column.getKey(), "mandatory", String.valueOf(key), "insertable", "true",
						"updateable", String.valueOf(!key));
				if (type.length > 1)
					attribute.addProperty("enumeration", type[1]);
				if (hint.length > 1)
					attribute.addProperty("ui_object", hint[1]);
				meta.add(attribute);
			}
			if (table.has("references"))
				for (JsonElement reference : table.getAsJsonArray("references")) {
					JsonObject r = reference.getAsJsonObject();
					dependencies.add(row("entity", table.get("entity").getAsString(), "referenced_entity", tables.get(r.get("table").getAsString()).get("entity").getAsString(),
							"my_columns", r.get("columns").getAsString(), "referenced_columns", r.get("referencedColumns").getAsString(),
							"type", "Reference", "client_table", table.get("name").getAsString(), "referenced_client_table", r.get("table").getAsString()));
				}
		}
		queue(device, "INSERT", null, sync("entity_attribute_meta", meta));
		queue(device, "INSERT", null, sync("mobile_entity_dependency", dependencies));
		queue(device, "INSERT", null, sync("app_enumeration_values", seed.getAsJsonArray("enumerations")));
		JsonObject info = row("directory_id", device.user, "user_id", device.user, "user_name", user.get("userName").getAsString(),
				"default_company", user.get("defaultCompany").getAsString(), "person_id", user.get("personId").getAsString(),
				"gps_enabled", user.get("gpsEnabled").getAsString(), "server_app_version", "1.0");
		JsonArray infos = new JsonArray();
		infos.add(info);
		queue(device, "INSERT", null, sync("mobile_user_info", infos));
		queue(device, "INITDATA", null, "");
		for (JsonObject table : tables.values())
			if (table.getAsJsonArray("rows").size() > 0)
				queue(device, "INSERT", null, sync(table.get("name").getAsString(), table.getAsJsonArray("rows")));
		queue(device, "INITENDED", null, "");
		return "[]";
	}

	private static JsonObject row(String... pairs) {
		JsonObject row = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2)
			row.addProperty(pairs[i], pairs[i + 1]);
		return row;
	}

	/** Drops what the device received, then gives pending messages within pageSize KB (at least one). */
	private String download(Device device, JsonObject body, int pageSizeKb) {
		if (body.has("ReceivedMessageIds")) {
			List<Long> received = new ArrayList<Long>();
			for (JsonElement id : body.getAsJsonArray("ReceivedMessageIds"))
				received.add(id.getAsLong());
			device.queue.removeIf(m -> received.contains(m.id));
		}
		JsonArray answer = new JsonArray();
		int size = 0;
		for (Message message : device.queue) {
			if (answer.size() > 0 && size + message.text.length() > pageSizeKb * 1024)
				break;
			answer.add(message.toJson());
			size += message.text.length();
		}
		return answer.toString();
	}

	// ---- Uploads -------------------------------------------------------------------------------

	private static String snake(String pascal) {
		return pascal.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}

	private static final java.util.regex.Pattern RELATIVE = java.util.regex.Pattern.compile("TODAY((?:[+-]\\d+[dh])*)");

	/** Seed dates such as TODAY+2h or TODAY-3d+1h are taken from today, in UTC. */
	private void stamp(JsonObject row) {
		for (Map.Entry<String, JsonElement> value : row.entrySet()) {
			java.util.regex.Matcher m = value.getValue().isJsonPrimitive() ? RELATIVE.matcher(value.getValue().getAsString()) : null;
			if (m == null || !m.matches())
				continue;
			java.time.LocalDateTime date = java.time.LocalDate.now(java.time.ZoneOffset.UTC).atTime(10, 0);
			java.util.regex.Matcher part = java.util.regex.Pattern.compile("([+-]\\d+)([dh])").matcher(m.group(1));
			while (part.find())
				date = part.group(2).equals("d") ? date.plusDays(Long.parseLong(part.group(1))) : date.plusHours(Long.parseLong(part.group(1)));
			value.setValue(new com.google.gson.JsonPrimitive(date.toString() + ":00"));
		}
		if (!row.has("obj_id"))
			row.addProperty("obj_id", "OBJ" + nextObjId++);
		if (!row.has("obj_version"))
			row.addProperty("obj_version", "1");
	}

	private JsonObject find(JsonObject table, JsonObject values) {
		for (JsonElement element : table.getAsJsonArray("rows")) {
			JsonObject row = element.getAsJsonObject();
			boolean match = true;
			for (JsonElement key : table.getAsJsonArray("keys")) {
				JsonElement value = values.get(key.getAsString());
				match &= value != null && !value.isJsonNull() && value.getAsString().equals(string(row.get(key.getAsString())));
			}
			if (match)
				return row;
		}
		return null;
	}

	/** The row's key values in the table's key order, as client_keys_map holds them. */
	private static String rowKeys(JsonObject table, JsonObject values) {
		List<String> keys = new ArrayList<String>();
		for (JsonElement key : table.getAsJsonArray("keys"))
			keys.add(string(values.get(key.getAsString())));
		return String.join("\u001F", keys);
	}

	private static String string(JsonElement value) {
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** Applies one uploaded change once, acknowledges it and passes it on to the other devices. */
	private void upload(Device device, JsonObject message) throws Failure {
		long messageId = message.get("__message_id").getAsLong();
		String done = device.id + ":" + messageId;
		if (processed.containsKey(done)) {
			Message ack = processed.get(done);
			boolean pending = false;
			for (Message m : device.queue)
				pending |= m == ack;
			if (!pending)
				device.queue.add(ack);
			return;
		}
		String tableName = message.remove("__table").getAsString();
		String operation = message.get("__crud_operation").getAsString().toUpperCase();
		if (tableName.replace("_", "").equalsIgnoreCase("MobileDeviceLocation")) {
			// a device's position, which no table of the app holds: the server notes it and acknowledges it
			System.out.println("Device " + device.id + " of " + device.user + " is at " + string(message.get("latitude")) + ", "
					+ string(message.get("longitude")) + " (" + string(message.get("read_date")) + ")");
			acknowledge(device, done, operation, messageId, "");
			return;
		}
		JsonObject table = tables.get(tableName);
		if (table == null)
			throw new Failure(500, "X-IFSCloud-CloudError", "ERROR_PROPAGATED_SYSTEM_EXCEPTION:ORA-20111: " + tableName + " is not known");
		JsonObject values = new JsonObject();
		for (Map.Entry<String, JsonElement> value : message.entrySet())
			if (!value.getKey().startsWith("__"))
				values.add(value.getKey(), value.getValue());
		// a device's own id for its copy of a file stays on that device; other devices download theirs
		values.remove("cli_uni_id");
		String handler = string(message.get("__handler_method"));
		String docNo = tableName.equals("mobile_document_revision") ? string(values.get("doc_no")) : null;
		if (operation.equals("INSERT") && docNo != null && docNo.startsWith("-")) {
			// a document made on the device, under a temporary number, gets its number here, and
			// the device is told the keys that replace its own: the document's (lu, key ref, class,
			// number, sheet), which the document service reads, and the row's, which the sync maps
			JsonObject deviceKeys = values.deepCopy();
			String document = string(values.get("lu_name")) + "\u001F" + string(values.get("key_ref")) + "\u001F" + string(values.get("doc_class")) + "\u001F";
			JsonObject keys = new JsonObject();
			keys.addProperty("table_name", tableName);
			keys.addProperty("client_keys", document + docNo + "\u001F" + string(values.get("doc_sheet")));
			// a new revision belongs to the document it revises
			boolean revision = "TRUE".equals(string(values.get("new_doc_rev_added"))) && string(values.get("old_doc_no")) != null;
			values.addProperty("doc_no", revision ? string(values.get("old_doc_no")) : String.valueOf(nextDocumentNo++));
			values.addProperty("doc_sheet", revision ? string(values.get("old_doc_sheet")) : "1");
			keys.addProperty("server_keys", document + values.get("doc_no").getAsString() + "\u001F" + values.get("doc_sheet").getAsString());
			queue(device, "PRIMARY_KEY_UPDATE", null, keys.toString());
			keys.addProperty("client_keys", rowKeys(table, deviceKeys));
			keys.addProperty("server_keys", rowKeys(table, values));
			queue(device, "PRIMARY_KEY_UPDATE", null, keys.toString());
		}
		JsonObject row = find(table, values);
		String entity = table.get("entity").getAsString();
		if (operation.equals("INSERT")) {
			if (row != null)
				throw new Failure(500, "X-IFSCloud-CloudError", "ERROR_PROPAGATED_SYSTEM_EXCEPTION:ORA-20112: " + entity + ".RECORD_EXIST: The object already exists");
			row = new JsonObject();
			for (Map.Entry<String, JsonElement> value : values.entrySet())
				if (!value.getKey().equals("obj_id") && !value.getKey().equals("obj_version"))
					row.add(value.getKey(), value.getValue());
			stamp(row);
			table.getAsJsonArray("rows").add(row);
		} else {
			if (row == null)
				throw new Failure(500, "X-IFSCloud-CloudError", "ERROR_PROPAGATED_SYSTEM_EXCEPTION:ORA-20111: " + entity + ".NOT_EXIST: The object does not exist");
			String version = string(values.get("obj_version"));
			if (version != null && !version.equals(string(row.get("obj_version"))))
				throw new Failure(500, "X-IFSCloud-CloudError", "ERROR_PROPAGATED_SYSTEM_EXCEPTION:ORA-20115: " + entity
						+ ".MODIFIED: The object has been changed by another user. Refresh it and try again.");
			if (operation.equals("DELETE")) {
				table.getAsJsonArray("rows").remove(row);
			} else {
				for (Map.Entry<String, JsonElement> value : values.entrySet())
					if (!value.getKey().equals("obj_id") && !value.getKey().equals("obj_version"))
						row.add(value.getKey(), value.getValue());
				if (handler != null && table.has("states") && table.getAsJsonObject("states").has(handler))
					row.add("objstate", table.getAsJsonObject("states").get(handler));
				nextVersion(row);
			}
		}
		JsonArray rows = new JsonArray();
		rows.add(row.deepCopy());
		String text = operation.equals("DELETE") ? "" : sync(tableName, rows);
		acknowledge(device, done, operation, messageId, text);
		for (Device other : devices.values())
			if (other != device)
				queue(other, operation, null, sync(tableName, rows));
	}

	/** Queues the acknowledgement of the device's message, which a resent message gets again. */
	private void acknowledge(Device device, String done, String operation, long messageId, String text) {
		Message ack = new Message(nextMessageId++, operation, messageId, text);
		device.queue.add(ack);
		processed.put(done, ack);
	}

	private static void nextVersion(JsonObject row) {
		row.addProperty("obj_version", String.valueOf(Integer.parseInt(row.get("obj_version").getAsString()) + 1));
	}

	private String push(String user, JsonObject body) {
		int deviceId = body.get("DeviceId").getAsInt();
		JsonElement handle = body.get("PnsHandle");
		JsonObject registration = new JsonObject();
		if (handle == null || handle instanceof JsonNull) {
			pushRegistrations.remove(deviceId);
			registration.add("RegistrationId", body.get("RegistrationId"));
			registration.add("PnsHandle", JsonNull.INSTANCE);
			return array(registration);
		}
		registration.addProperty("RegistrationId", body.has("RegistrationId") ? body.get("RegistrationId").getAsString() : UUID.randomUUID().toString());
		registration.addProperty("PnsHandle", handle.getAsString());
		registration.addProperty("ExpirationTime", "/Date(" + (System.currentTimeMillis() + 90L * 24 * 3600 * 1000) + ")/");
		pushRegistrations.put(deviceId, registration);
		return array(registration);
	}
}
