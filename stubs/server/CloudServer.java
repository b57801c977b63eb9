/*
 * Stands in for the app's cloud backend: the hosts *.example that sync/, sync/rds/, sync/hybrid/,
 * LoginHelper and ActivityLocationJobReport call (see ../../../shared/server-contract.md). It keeps
 * what is pushed to it per accountId, in memory, and answers from what it keeps; accounts and tag
 * types come from the data files beside it (accounts.txt, tagtypes.txt). Requests are routed by
 * path alone, so every host name may point here.
 *
 * The same process also stands in for the WiFi RFID reader that util.CombinedRFIDCommunication
 * and util.RFIDCommunication dial on port 23: it takes the login (user, then password) and answers
 * each "t" poll with the tags of a text file (one EPC, optionally ",RSSI", a line), read afresh on
 * every poll.
 *
 * Run from the project root with the JDK's single-file source launcher:
 *     java stubs/server/CloudServer.java [--option=value ...]
 * Options (an argument --name=value, or else the system property in brackets, else the default):
 *     --data=DIR               folder of accounts.txt and tagtypes.txt [fenvavel.server.data]
 *                              (stubs/server)
 *     --bind=ADDRESS           address every listener binds [fenvavel.server.bind] (127.0.0.1)
 *     --http-port=N            HTTP port [fenvavel.server.http.port] (80)
 *     --https-port=N           HTTPS port [fenvavel.server.https.port] (443)
 *     --reader-port=N          WiFi reader port [fenvavel.server.reader.port] (23)
 *     --keystore=FILE          PKCS12 keystore HTTPS is served with [fenvavel.server.keystore]
 *                              (stubs/keystore.p12)
 *     --keystore-password=PW   its password [fenvavel.server.keystore.password] (changeit)
 *     --reader-tags=FILE       the reader's tag file [fenvavel.reader.tags] (stubs/reader-tags.txt)
 *     --exit-on-stdin-eof=true exit when standard input closes, i.e. when the process that started
 *                              it is gone [fenvavel.server.exit.on.stdin.eof] (false)
 * It prints "CloudServer ready" once every listener is bound.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

	static final int PAGE_SIZE = 1000;

	/** Entity name to the keys the app reads with throwing getters: strings, then numbers. */
	static final Map<String, String[][]> ENTITIES = new LinkedHashMap<>();

	static {
		entity("tags", "name cloudUUID rfid barcode type notes latestLocationName latestLocationUUID",
				"syncTimestamp isDeleted latestLocationTimestamp");
		entity("employees", "cloudUUID name companyId pin barCodeEnabled deviceId",
				"isDeleted syncTimestamp manualScanEnabled");
		entity("jobs", "cloudUUID jobName allocatedEmployee allocatedEmployeeUUID pickedUpEmployee pickedUpEmployeeUUID dispatchStreetAddress",
				"jobType startTimestamp endTimestamp syncTimestamp isDeleted isManualStreetAddress dispatchLatitude dispatchLongitude hasPastDueReminderEnabled readerType dueDateTimestamp");
		entity("tagjobs", "cloudUUID jobUUID tagUUID pickedUpEmployee pickedUpEmployeeUUID",
				"tagEnd tagStart syncTimestamp");
		entity("predispatchjobs", "cloudUUID jobName integrationId jobNumber jobAddress jobUUID",
				"syncTimestamp hasJobBeenAssigned isDeleted created");
		entity("locations", "cloudUUID employeeCloseUUID employeeOpenUUID locationName notes",
				"isDeleted endTimestamp locationType startTimestamp syncTimestamp hasPastDueReminder isManualStreetAddress");
		entity("locationhistory", "cloudUUID employeeName employeeUUID locationName locationUUID tagUUID transferUUID",
				"isDeleted syncTimestamp transferTime scanType");
		entity("jobinstances", "", "");
		entity("tagjobinstances", "", "");
		entity("dispatchtags", "", "");
		entity("readers", "", "");
	}

	static void entity(String name, String strings, String numbers) {
		ENTITIES.put(name, new String[][] { words(strings), words(numbers) });
	}

	static String[] words(String text) {
		return text.isEmpty() ? new String[0] : text.split(" ");
	}

	/** accountId to entity to cloudUUID to row; guarded by STORE. */
	static final Map<String, Map<String, LinkedHashMap<String, Map<String, Object>>>> STORE = new HashMap<>();

	/** One line of accounts.txt. */
	record Account(String email, String password, String accountId, String typesGroup, String accountType, int minAndroidSyncVersion) {
	}

	static final List<Account> ACCOUNTS = new ArrayList<>();
	/** typesGroup to its tag types, each {typeName, imageLocation}. */
	static final Map<String, List<Map<String, Object>>> TAG_TYPES = new LinkedHashMap<>();

	static Map<String, String> arguments = new HashMap<>();

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			String text = arg.startsWith("--") ? arg.substring(2) : arg;
			int equals = text.indexOf('=');
			if (equals < 0) {
				arguments.put(text, "true");
			} else {
				arguments.put(text.substring(0, equals), text.substring(equals + 1));
			}
		}
		Path data = Paths.get(option("data", "fenvavel.server.data", "stubs/server"));
		InetAddress bind = InetAddress.getByName(option("bind", "fenvavel.server.bind", "127.0.0.1"));
		int httpPort = Integer.parseInt(option("http-port", "fenvavel.server.http.port", "80"));
		int httpsPort = Integer.parseInt(option("https-port", "fenvavel.server.https.port", "443"));
		int readerPort = Integer.parseInt(option("reader-port", "fenvavel.server.reader.port", "23"));
		String keystore = option("keystore", "fenvavel.server.keystore", "stubs/keystore.p12");
		char[] keystorePassword = option("keystore-password", "fenvavel.server.keystore.password", "changeit").toCharArray();
		Path readerTags = Paths.get(option("reader-tags", "fenvavel.reader.tags", "stubs/reader-tags.txt"));

		loadAccounts(data.resolve("accounts.txt"));
		loadTagTypes(data.resolve("tagtypes.txt"));

		HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
		http.createContext("/", CloudServer::handle);
		http.setExecutor(Executors.newCachedThreadPool());

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
			keys.load(in, keystorePassword);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, keystorePassword);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", CloudServer::handle);
		https.setExecutor(Executors.newCachedThreadPool());

		ServerSocket reader = new ServerSocket(readerPort, 50, bind);

		http.start();
		https.start();
		Thread readerThread = new Thread(() -> acceptReaderClients(reader, readerTags), "reader");
		readerThread.start();

		if (Boolean.parseBoolean(option("exit-on-stdin-eof", "fenvavel.server.exit.on.stdin.eof", "false"))) {
			Thread watcher = new Thread(() -> {
				try {
					while (System.in.read() >= 0) {
						// Standard input carries nothing; only its end counts.
					}
				} catch (IOException e) {
					// An error ends it as well.
				}
				System.exit(0);
			}, "stdin-watcher");
			watcher.setDaemon(true);
			watcher.start();
		}
		System.out.println("CloudServer ready: http " + bind.getHostAddress() + ":" + httpPort + ", https :" + httpsPort
				+ ", reader :" + readerPort + ", " + ACCOUNTS.size() + " accounts, reader tags " + readerTags);
	}

	static String option(String name, String property, String fallback) {
		String value = arguments.get(name);
		if (value == null) {
			value = System.getProperty(property);
		}
		return value == null ? fallback : value;
	}

	// MARK: Data files

	/** Lines "email,password,accountId,typesGroup,accountType,min_android_sync_version"; # comments. */
	static void loadAccounts(Path file) throws IOException {
		for (String[] fields : dataLines(file)) {
			ACCOUNTS.add(new Account(fields[0], fields[1], fields[2], fields[3], fields[4], Integer.parseInt(fields[5])));
		}
	}

	/** Lines "typesGroup,typeName,imageLocation"; # comments. */
	static void loadTagTypes(Path file) throws IOException {
		for (String[] fields : dataLines(file)) {
			Map<String, Object> type = new LinkedHashMap<>();
			type.put("typeName", fields[1]);
			type.put("imageLocation", fields[2]);
			TAG_TYPES.computeIfAbsent(fields[0], group -> new ArrayList<>()).add(type);
		}
	}

	static List<String[]> dataLines(Path file) throws IOException {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.trim().startsWith("#")) {
				continue;
			}
			String[] fields = line.split(",", -1);
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].trim();
			}
			lines.add(fields);
		}
		return lines;
	}

	// MARK: HTTP

	/** Thrown to answer with an error status. */
	static class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		String path = exchange.getRequestURI().getPath();
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			answer = route(path.startsWith("/") ? path.substring(1) : path, query, new String(body, StandardCharsets.UTF_8));
		} catch (Failure failure) {
			status = failure.status;
			answer = Map.of("error", failure.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			answer = Map.of("error", String.valueOf(e));
		}
		StringBuilder text = new StringBuilder();
		Json.write(answer, text);
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status
				+ (answer instanceof List<?> rows ? " (" + rows.size() + " rows)" : ""));
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	static Object route(String name, Map<String, String> query, String body) throws Failure {
		if (name.equals("userInfo")) {
			return userInfo(query.get("userName"));
		} else if (name.equals("accountManager")) {
			return accountManager(query.get("email"), query.get("pass"));
		} else if (name.equals("sendSyncNotification")) {
			Object message = parseBody(body);
			if (!(message instanceof Map<?, ?>)) {
				throw new Failure(400, "expected a JSON object");
			}
			// FCM, which would carry the message to the account's devices, can't be had.
			return message;
		} else if (name.startsWith("integration/psa_") && name.endsWith(".php")) {
			return new LinkedHashMap<String, Object>();
		} else if (name.equals("tagtypes")) {
			return new ArrayList<>(TAG_TYPES.getOrDefault(query.getOrDefault("typesGroup", ""), List.of()));
		} else if (name.equals("locationhistorylocation-get")) {
			return locationHistory(required(query, "locationUUID"), false);
		} else if (name.equals("locationhistorynextlocation-get")) {
			return locationHistory(required(query, "locationUUID"), true);
		} else if (name.endsWith("-put") && ENTITIES.containsKey(name.substring(0, name.length() - 4))) {
			return put(required(query, "accountId"), name.substring(0, name.length() - 4), parseBody(body));
		} else if (name.endsWith("-list") && ENTITIES.containsKey(name.substring(0, name.length() - 5))) {
			return list(required(query, "accountId"), name.substring(0, name.length() - 5), parseBody(body));
		} else if (ENTITIES.containsKey(name)) {
			return page(required(query, "accountId"), name, number(query, "syncTimestamp"), number(query, "rowOffset"));
		}
		throw new Failure(404, "no such path: /" + name);
	}

	static String required(Map<String, String> query, String name) throws Failure {
		String value = query.get(name);
		if (value == null) {
			throw new Failure(400, "missing query parameter " + name);
		}
		return value;
	}

	static long number(Map<String, String> query, String name) throws Failure {
		String value = query.getOrDefault(name, "0");
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new Failure(400, "not a number: " + name + "=" + value);
		}
	}

	static Object parseBody(String body) throws Failure {
		try {
			return Json.parse(body);
		} catch (IllegalArgumentException e) {
			throw new Failure(400, "bad JSON: " + e.getMessage());
		}
	}

	// MARK: Accounts

	static Account accountOfEmail(String email) {
		for (Account account : ACCOUNTS) {
			if (account.email().equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	static Object userInfo(String userName) throws Failure {
		Account account = accountOfEmail(userName == null ? "" : userName);
		if (account == null) {
			throw new Failure(404, "unknown user");
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("accountId", account.accountId());
		answer.put("typesGroup", account.typesGroup());
		answer.put("accountType", account.accountType());
		return answer;
	}

	static Object accountManager(String email, String password) throws Failure {
		Account account = accountOfEmail(email == null ? "" : email);
		if (account == null || !account.password().equals(password)) {
			throw new Failure(401, "wrong e-mail or password");
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("account_id", account.accountId());
		answer.put("min_android_sync_version", account.minAndroidSyncVersion());
		answer.put("typesGroup", account.typesGroup());
		answer.put("account_type", account.accountType());
		return answer;
	}

	// MARK: Rows

	static LinkedHashMap<String, Map<String, Object>> table(String accountId, String entity) {
		return STORE.computeIfAbsent(accountId, id -> new HashMap<>()).computeIfAbsent(entity, e -> new LinkedHashMap<>());
	}

	/** GET /entity: rows changed at or after since, in the order they were first stored, one page. */
	static Object page(String accountId, String entity, long since, long rowOffset) throws Failure {
		if (rowOffset < 0) {
			throw new Failure(400, "negative rowOffset");
		}
		List<Object> rows = new ArrayList<>();
		synchronized (STORE) {
			long index = 0;
			for (Map<String, Object> row : table(accountId, entity).values()) {
				boolean changed = toLong(row.get("syncTimestamp")) >= since
						|| (entity.equals("tags") && toLong(row.get("latestLocationTimestamp")) > since);
				if (changed) {
					if (index >= rowOffset && index < rowOffset + PAGE_SIZE) {
						rows.add(present(entity, row));
					}
					index++;
				}
			}
		}
		return rows;
	}

	/** POST /entity-list: the stored rows of the given cloudUUIDs; unknown ones left out. */
	static Object list(String accountId, String entity, Object uuids) throws Failure {
		if (!(uuids instanceof List<?> wanted)) {
			throw new Failure(400, "expected a JSON array of cloudUUIDs");
		}
		List<Object> rows = new ArrayList<>();
		synchronized (STORE) {
			LinkedHashMap<String, Map<String, Object>> table = table(accountId, entity);
			for (Object uuid : wanted) {
				Map<String, Object> row = uuid == null ? null : table.get(uuid.toString());
				if (row != null) {
					rows.add(present(entity, row));
				}
			}
		}
		return rows;
	}

	/** PUT /entity-put: upserts each row by cloudUUID, overwriting. */
	@SuppressWarnings("unchecked")
	static Object put(String accountId, String entity, Object rows) throws Failure {
		if (!(rows instanceof List<?> given)) {
			throw new Failure(400, "expected a JSON array of rows");
		}
		for (Object row : given) {
			if (!(row instanceof Map<?, ?> fields) || fields.get("cloudUUID") == null) {
				throw new Failure(400, "every row needs a cloudUUID");
			}
		}
		synchronized (STORE) {
			LinkedHashMap<String, Map<String, Object>> table = table(accountId, entity);
			for (Object row : given) {
				Map<String, Object> fields = (Map<String, Object>) row;
				table.put(fields.get("cloudUUID").toString(), new LinkedHashMap<>(fields));
			}
		}
		return Map.of("stored", given.size());
	}

	/** Location history of one location, or (next) every row of the tags seen at it; all accounts. */
	static Object locationHistory(String locationUUID, boolean next) {
		List<Object> rows = new ArrayList<>();
		synchronized (STORE) {
			Set<String> tags = new HashSet<>();
			for (Map<String, Map<String, Object>> table : historyTables()) {
				for (Map<String, Object> row : table.values()) {
					if (locationUUID.equals(String.valueOf(row.get("locationUUID")))) {
						tags.add(String.valueOf(row.get("tagUUID")));
						if (!next) {
							rows.add(present("locationhistory", row));
						}
					}
				}
			}
			if (next) {
				for (Map<String, Map<String, Object>> table : historyTables()) {
					for (Map<String, Object> row : table.values()) {
						if (tags.contains(String.valueOf(row.get("tagUUID")))) {
							rows.add(present("locationhistory", row));
						}
					}
				}
			}
		}
		return rows;
	}

	static List<Map<String, Map<String, Object>>> historyTables() {
		List<Map<String, Map<String, Object>>> tables = new ArrayList<>();
		for (Map<String, LinkedHashMap<String, Map<String, Object>>> account : STORE.values()) {
			if (account.containsKey("locationhistory")) {
				tables.add(account.get("locationhistory"));
			}
		}
		return tables;
	}

	/**
	 * A stored row as the app reads it: booleans as 1/0 (as a SQL column keeps them), nulls left
	 * out, and each key the app reads with a throwing getter present ("" or 0 when missing).
	 */
	static Map<String, Object> present(String entity, Map<String, Object> row) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, Object> field : row.entrySet()) {
			Object value = field.getValue();
			if (value instanceof Boolean flag) {
				value = flag ? 1 : 0;
			}
			if (value != null) {
				out.put(field.getKey(), value);
			}
		}
		String[][] keys = ENTITIES.get(entity);
		for (String key : keys[0]) {
			out.putIfAbsent(key, "");
		}
		for (String key : keys[1]) {
			out.putIfAbsent(key, 0);
		}
		return out;
	}

	static long toLong(Object value) {
		if (value instanceof Number number) {
			return number.longValue();
		} else if (value instanceof Boolean flag) {
			return flag ? 1 : 0;
		} else if (value instanceof String text) {
			try {
				return new BigDecimal(text.trim()).longValue();
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	// MARK: WiFi RFID reader

	static void acceptReaderClients(ServerSocket server, Path tagFile) {
		while (true) {
			try {
				Socket client = server.accept();
				Thread session = new Thread(() -> readerSession(client, tagFile), "reader-session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * One connection: the first line is the user, the second the password (alien / password, the
	 * ones the app sends); after that "t" lists the tags of the file, one "EPC[,RSSI]" a line, or
	 * "(No Tags)". A leading SOH character (0x01, no-prompt mode) and surrounding white space
	 * are dropped.
	 */
	static void readerSession(Socket client, Path tagFile) {
		System.out.println("reader: connection from " + client.getRemoteSocketAddress());
		try (Socket socket = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1)) {
			out.write("RFID reader stand-in\r\nUsername>\r\n");
			out.flush();
			String user = null;
			boolean loggedIn = false;
			String line;
			while ((line = in.readLine()) != null) {
				String command = line.replace("\u0001", "").trim();
				if (command.isEmpty()) {
					continue;
				}
				StringBuilder answer = new StringBuilder();
				if (!loggedIn && user == null) {
					user = command;
					answer.append("Password>\r\n");
				} else if (!loggedIn) {
					loggedIn = user.equals("alien") && command.equals("password");
					answer.append(loggedIn ? "Login OK\r\n" : "Error: invalid login\r\nUsername>\r\n");
					user = null;
				} else if (command.equalsIgnoreCase("t") || command.equalsIgnoreCase("get TagList")) {
					List<String> tags = readTagFile(tagFile);
					if (tags.isEmpty()) {
						answer.append("(No Tags)\r\n");
					}
					for (String tag : tags) {
						answer.append(tag).append("\r\n");
					}
				} else {
					answer.append("OK: ").append(command).append("\r\n");
				}
				out.write(answer.toString());
				out.flush();
			}
		} catch (IOException e) {
			// The app closes the socket when it stops reading.
		}
		System.out.println("reader: connection closed");
	}

	/** The tag file's lines as "EPC" or "EPC,RSSI", white space inside the EPC removed. */
	static List<String> readTagFile(Path tagFile) {
		List<String> tags = new ArrayList<>();
		List<String> lines;
		try {
			lines = Files.readAllLines(tagFile, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("reader: no tag file " + tagFile);
			return tags;
		}
		for (String line : lines) {
			if (line.isBlank() || line.trim().startsWith("#")) {
				continue;
			}
			int comma = line.indexOf(',');
			String epc = (comma < 0 ? line : line.substring(0, comma)).replaceAll("\\s", "");
			tags.add(comma < 0 ? epc : epc + "," + line.substring(comma + 1).trim());
		}
		return tags;
	}

	// MARK: JSON

	/** A small JSON reader and writer: objects as LinkedHashMap, arrays as ArrayList, numbers as BigDecimal. */
	static final class Json {
		private final String text;
		private int position;

		private Json(String text) {
			this.text = text;
		}

		static Object parse(String text) {
			Json json = new Json(text);
			json.skipSpace();
			Object value = json.value();
			json.skipSpace();
			if (json.position != text.length()) {
				throw json.error("text after the value");
			}
			return value;
		}

		private IllegalArgumentException error(String message) {
			return new IllegalArgumentException(message + " at " + position);
		}

		private void skipSpace() {
			while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
				position++;
			}
		}

		private Object value() {
			if (position >= text.length()) {
				throw error("unexpected end");
			}
			char c = text.charAt(position);
			if (c == '{') {
				return object();
			} else if (c == '[') {
				return array();
			} else if (c == '"') {
				return string();
			} else if (text.startsWith("true", position)) {
				position += 4;
				return Boolean.TRUE;
			} else if (text.startsWith("false", position)) {
				position += 5;
				return Boolean.FALSE;
			} else if (text.startsWith("null", position)) {
				position += 4;
				return null;
			}
			int start = position;
			while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
				position++;
			}
			try {
				return new BigDecimal(text.substring(start, position));
			} catch (NumberFormatException e) {
				position = start;
				throw error("unexpected character");
			}
		}

		private Map<String, Object> object() {
			Map<String, Object> object = new LinkedHashMap<>();
			position++;
			skipSpace();
			if (position < text.length() && text.charAt(position) == '}') {
				position++;
				return object;
			}
			while (true) {
				skipSpace();
				if (position >= text.length() || text.charAt(position) != '"') {
					throw error("expected a key");
				}
				String key = string();
				skipSpace();
				expect(':');
				skipSpace();
				object.put(key, value());
				skipSpace();
				if (position < text.length() && text.charAt(position) == ',') {
					position++;
				} else {
					expect('}');
					return object;
				}
			}
		}

		private List<Object> array() {
			List<Object> array = new ArrayList<>();
			position++;
			skipSpace();
			if (position < text.length() && text.charAt(position) == ']') {
				position++;
				return array;
			}
			while (true) {
				skipSpace();
				array.add(value());
				skipSpace();
				if (position < text.length() && text.charAt(position) == ',') {
					position++;
				} else {
					expect(']');
					return array;
				}
			}
		}

		private void expect(char c) {
			if (position >= text.length() || text.charAt(position) != c) {
				throw error("expected '" + c + "'");
			}
			position++;
		}

		private String string() {
			StringBuilder out = new StringBuilder();
			position++;
			while (true) {
				if (position >= text.length()) {
					throw error("unterminated string");
				}
				char c = text.charAt(position++);
				if (c == '"') {
					return out.toString();
				} else if (c != '\\') {
					out.append(c);
					continue;
				}
				if (position >= text.length()) {
					throw error("unterminated string");
				}
				char escaped = text.charAt(position++);
				switch (escaped) {
					case 'b' -> out.append('\b');
					case 'f' -> out.append('\f');
					case 'n' -> out.append('\n');
					case 'r' -> out.append('\r');
					case 't' -> out.append('\t');
					case 'u' -> {
						if (position + 4 > text.length()) {
							throw error("short \\u escape");
						}
						try {
							out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
						} catch (NumberFormatException e) {
							throw error("bad \\u escape");
						}
						position += 4;
					}
					default -> out.append(escaped);
				}
			}
		}

		static void write(Object value, StringBuilder out) {
			if (value == null) {
				out.append("null");
			} else if (value instanceof String text) {
				out.append('"');
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					if (c == '"' || c == '\\') {
						out.append('\\').append(c);
					} else if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
				out.append('"');
			} else if (value instanceof Map<?, ?> map) {
				out.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					if (!first) {
						out.append(',');
					}
					first = false;
					write(String.valueOf(entry.getKey()), out);
					out.append(':');
					write(entry.getValue(), out);
				}
				out.append('}');
			} else if (value instanceof List<?> list) {
				out.append('[');
				for (int i = 0; i < list.size(); i++) {
					if (i > 0) {
						out.append(',');
					}
					write(list.get(i), out);
				}
				out.append(']');
			} else {
				out.append(value);
			}
		}
	}
}
