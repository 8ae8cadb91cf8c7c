/*
 * Stand-in for the app's backend (the REST service behind DKGlobal.BASE_URL). It serves the paths the app
 * calls (and Auth/Login) on 127.0.0.1, from an in-memory store loaded from
 * stubs/backend/seed.json and changed by the calls. Not the real service: no mail is sent, invitation
 * passwords are printed on standard output instead.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer implements HttpHandler {

	private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final String[] ROLE_NAMES = {"", "Admin", "Coach", "Member"};
	private static final int[] DISTANCES = {0, 200, 500, 1000, 2000, 5000};
	private static final int[] BOAT_SIZES = {0, 12, 22};
	/** Camel-case team keys (as stored) and their lower-case spellings. */
	private static final String[][] TEAM_KEYS = {{"teamName", "teamname"}, {"teamNameTitle1", "teamnametitle1"},
			{"teamNameTitle2", "teamnametitle2"}, {"headCoach", "headcoach"}, {"clubId", "clubid"},
			{"teamCreator", "teamcreator"}, {"raceCategory", "genderid"}, {"raceBoatSize", "raceboatsize"},
			{"raceDistance", "racedistance"}, {"raceDivision", "raceagecategory"},
			{"crewConfigurationId", "crewconfigurationid"}};

	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String seedPath;

	private Map<String, JSONObject> clubs, members, teams, races, crews;
	private List<JSONObject> favourites;
	private int nextFavouriteId;
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, byte[]> photos = new HashMap<>();
	private String failing;

	private BackendServer(HttpServer server, String seedPath) {
		this.server = server;
		this.seedPath = seedPath;
	}

	public static BackendServer start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		BackendServer b = new BackendServer(s, System.getProperty("dk.seed", "stubs/backend/seed.json"));
		b.reset();
		s.createContext("/", b);
		s.setExecutor(b.pool);
		s.start();
		return b;
	}

	public static void main(String[] a) throws IOException {
		BackendServer b = start(Integer.parseInt(System.getProperty("dk.port", "8080")));
		System.out.println(b.baseUrl());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/api/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Makes one route (e.g. "GET Club/GetClubMembers") answer 500 until reset; null ends it. */
	public synchronized void fail(String route) {
		failing = route;
	}

	/** Reloads the seed file and forgets all tokens, photos and a failing route. */
	public synchronized void reset() {
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
			clubs = index(seed.getJSONArray("clubs"), "clubId");
			members = index(seed.getJSONArray("members"), "userId");
			teams = index(seed.getJSONArray("teams"), "teamId");
			races = index(seed.getJSONArray("races"), "raceid");
			crews = index(seed.getJSONArray("crewConfigurations"), "crewconfigurationid");
			favourites = new ArrayList<>(index(seed.getJSONArray("favourites"), "id").values());
			nextFavouriteId = 1;
			for (JSONObject f : favourites) {
				nextFavouriteId = Math.max(nextFavouriteId, f.getInt("id") + 1);
			}
			tokens.clear();
			photos.clear();
			failing = null;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load seed " + seedPath, e);
		}
	}

	private static Map<String, JSONObject> index(JSONArray list, String key) {
		Map<String, JSONObject> map = new LinkedHashMap<>();
		for (int i = 0; i < list.length(); i++) {
			map.put(list.optJSONObject(i).optString(key), list.optJSONObject(i));
		}
		return map;
	}

	/** One reply: status, content type and bytes. */
	private static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply ok(Object json) {
		return json(200, json);
	}

	private static Reply json(int code, Object json) {
		return new Reply(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(int code, String message) throws Exception {
		return json(code, new JSONObject().put("error", message));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			byte[] raw = readAll(ex.getRequestBody());
			synchronized (this) {
				reply = route(ex, raw);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "application/json; charset=utf-8",
					("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(reply.code, reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private Reply route(HttpExchange ex, byte[] raw) throws Exception {
		String path = ex.getRequestURI().getRawPath();
		if (!path.startsWith("/api/")) {
			return error(404, "Not found: " + path);
		}
		String[] p = path.substring(5).split("/", -1);
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		boolean nested = p.length == 3 && (p[2].equals("dkRace") || p[2].equals("dkCrewconfiguration"));
		String key = ex.getRequestMethod() + " " + p[0] + (nested ? "/*/" + p[2] : p.length > 1 ? "/" + p[1] : "");
		String arg = nested ? p[1] : p.length > 2 ? p[2] : "";
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		JSONObject body = parse(raw);
		String caller = caller(ex, q);
		if (key.equals(failing)) {
			return error(500, "Failing " + key);
		}
		switch (key) {
			case "POST Auth/Login": return login(body);
			case "POST Auth/ChangePassword": return changePassword(caller, body);
			case "POST Users/logout":
				tokens.remove(q.get("access_token"));
				return ok(new JSONObject());
			case "POST Member/CheckValidity": return checkValidity(arg);
			case "GET Member/GetMember": return getMember(arg);
			case "PUT Member/UpdateProfile": return updateProfile(arg, body);
			case "POST Member/InviteMember": return invite(body);
			case "POST File/SavePhoto": return savePhoto(ex.getRequestHeaders().getFirst("Content-Type"), raw);
			case "GET File/GetPhoto":
				return photos.containsKey(arg) ? new Reply(200, "image/jpeg", photos.get(arg)) : error(404, "No photo");
			case "GET Club/GetClubMembers": return clubMembers(arg, value(q, "RoleId"));
			case "POST Team/CreateTeam": return createTeam(body, caller);
			case "POST Team/SaveMembers": return saveMembers(body);
			case "GET Team/GetTeamMembers": return teamMembers(arg);
			case "POST DkTeams/listTeamsofUser": return listTeamsOfUser(body, caller);
			case "GET Team/GetTeamsByUser": return ok(teamList(caller, t -> isIn(t, arg)));
			case "GET Team/GetTeamsCategory":
				return ok(teamList(caller, t -> inClub(t, arg) && matches(t, "raceCategory", value(q, "categoryid"))));
			case "GET Team/GetTeamsBoatsize":
				return ok(teamList(caller, t -> inClub(t, arg) && matches(t, "raceBoatSize", byId(BOAT_SIZES, value(q, "boatsizeid")))));
			case "GET Team/GetTeamsDistance":
				return ok(teamList(caller, t -> inClub(t, arg) && matches(t, "raceDistance", byId(DISTANCES, value(q, "distanceid")))));
			case "GET Team/GetTeamsDivision":
				return ok(teamList(caller, t -> inClub(t, arg) && matches(t, "raceDivision", value(q, "divisionid"))));
			case "GET Team/GetTeamsFavourite":
				return ok(teamList(caller, t -> inClub(t, arg) && favourite(t, caller)
						&& matches(t, "raceCategory", value(q, "categoryid"))));
			case "POST DkTeams/copyTeamConfiguration": return copyTeam(str(body, "teamid"));
			case "POST Team/SetFavorite": return setFavourite(body);
			case "DELETE Team/DeleteFavorite": return deleteFavourite(arg, p.length > 3 ? p[3] : "");
			case "GET DkTeams/*/dkRace": return ok(select(races, r -> r.optString("team").equals(arg)));
			case "POST DkRaces": return createRace(body);
			case "GET DkRaces/*/dkCrewconfiguration":
				return ok(select(crews, c -> c.optString("raceid").equals(arg)));
			case "GET CrewConfiguration/GetMembers": return crewMembers(arg);
			case "POST CrewConfiguration/SaveTeam": return saveCrew(body);
			case "GET CrewConfiguration/GetTeam":
				return crews.containsKey(arg) ? ok(crews.get(arg)) : error(404, "Unknown crew configuration " + arg);
			default: return error(404, "Not found: " + ex.getRequestMethod() + " " + path);
		}
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static String value(Map<String, String> q, String name) {
		return q.containsKey(name) ? q.get(name).trim() : "";
	}

	private static JSONObject parse(byte[] raw) {
		try {
			return new JSONObject(new String(raw, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** The user named by the Bearer header or else the access_token query value; null when none. */
	private String caller(HttpExchange ex, Map<String, String> q) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
		return tokens.get(token.isEmpty() ? value(q, "access_token") : token);
	}

	/** A body value as text; "" when missing or JSON null. */
	private static String str(JSONObject o, String key) {
		Object v = o.opt(key);
		return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
	}

	private static int num(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private String randomText(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
		}
		return sb.toString();
	}

	private static JSONObject copy(JSONObject o, String... skip) throws Exception {
		JSONObject c = new JSONObject();
		for (Iterator<String> it = o.keys(); it.hasNext(); ) {
			String k = it.next();
			if (!Arrays.asList(skip).contains(k)) {
				c.put(k, o.get(k));
			}
		}
		return c;
	}

	// ---- members --------------------------------------------------------------------------------

	private Object photoUrl(String userId) {
		return photos.containsKey(userId) ? baseUrl() + "File/GetPhoto/" + userId : JSONObject.NULL;
	}

	private String clubName(JSONObject m) {
		JSONObject club = clubs.get(m.optString("clubId"));
		return club == null ? "" : club.optString("clubName");
	}

	/** A member record as GetMember, GetClubMembers and GetTeamMembers answer it. */
	private JSONObject member(JSONObject m) throws Exception {
		int role = m.optInt("roleId");
		return copy(m, "password").put("clubName", clubName(m)).put("photo", photoUrl(m.getString("userId")))
				.put("memberTypeName", role > 0 && role < ROLE_NAMES.length ? ROLE_NAMES[role] : "")
				.put("memberTypePermission", String.valueOf(role));
	}

	private Reply login(JSONObject body) throws Exception {
		for (JSONObject m : members.values()) {
			if (m.optString("email").equalsIgnoreCase(str(body, "email"))
					&& m.optString("password").equals(body.optString("password"))) {
				String token = randomText(32);
				String id = m.getString("userId");
				tokens.put(token, id);
				return ok(new JSONObject().put("access_token", token).put("userId", id)
						.put("roleId", String.valueOf(m.optInt("roleId"))).put("clubId", m.optString("clubId"))
						.put("clubName", clubName(m)).put("firstName", m.optString("firstName"))
						.put("lastName", m.optString("lastName")).put("photo", photoUrl(id)));
			}
		}
		return error(401, "Invalid email or password");
	}

	private Reply changePassword(String caller, JSONObject body) throws Exception {
		if (caller == null) {
			return error(401, "Not logged in");
		}
		members.get(caller).put("password", body.optString("password"));
		return ok(new JSONObject().put("status", true));
	}

	/** The account-expiry check: a known user is always expired, never valid. */
	private Reply checkValidity(String userId) throws Exception {
		JSONObject data = new JSONObject().put("status", false);
		if (!members.containsKey(userId)) {
			data.put("reason", "User Not Found");
		}
		return ok(new JSONObject().put("data", data));
	}

	private Reply getMember(String userId) throws Exception {
		JSONObject m = members.get(userId);
		return m == null ? error(404, "Unknown user " + userId) : ok(new JSONObject().put("responseData", member(m)));
	}

	private Reply updateProfile(String userId, JSONObject body) throws Exception {
		JSONObject m = members.get(userId);
		if (m == null) {
			return error(404, "Unknown user " + userId);
		}
		for (String k : new String[] {"firstName", "lastName", "phoneNumber1", "membershipId", "email", "height", "weight", "note"}) {
			if (body.has(k)) {
				m.put(k, str(body, k));
			}
		}
		if (body.has("memberType")) {
			m.put("roleId", num(str(body, "memberType"), m.optInt("roleId")));
		}
		if (body.has("flagActive")) {
			m.put("status", str(body, "flagActive").equals("true"));
		}
		if (body.has("genderId")) {
			m.put("genderId", num(str(body, "genderId"), m.optInt("genderId")));
		}
		if (body.has("preferedSide")) {
			int side = num(str(body, "preferedSide"), -1);
			m.put("preferedSide", side < 0 ? JSONObject.NULL : side);
		}
		if (body.has("dob")) {
			String dob = str(body, "dob");
			m.put("dob", dob.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*") ? dob.substring(0, 19) : JSONObject.NULL);
		}
		if (!str(body, "clubName").isEmpty() && clubs.containsKey(m.optString("clubId"))) {
			clubs.get(m.optString("clubId")).put("clubName", str(body, "clubName"));
		}
		if (str(body, "reInvite").equals("true")) {
			sendInvitation(m);
		}
		return ok(new JSONObject().put("responseData", member(m)));
	}

	/** Gives the member a new random password and "mails" it (prints it). */
	private void sendInvitation(JSONObject m) throws Exception {
		m.put("password", randomText(10));
		System.out.println("BackendServer: invitation to " + m.optString("email") + ", password " + m.optString("password"));
	}

	private Reply invite(JSONObject body) throws Exception {
		String email = str(body, "email");
		for (JSONObject m : members.values()) {
			if (m.optString("email").equalsIgnoreCase(email)) {
				return ok(new JSONObject().put("resultStatus", new JSONObject().put("errorText", "Member already exists")));
			}
		}
		String id = randomText(8);
		JSONObject m = new JSONObject().put("userId", id).put("clubId", str(body, "clubGuId"))
				.put("firstName", str(body, "firstName")).put("lastName", str(body, "lastName")).put("email", email)
				.put("phoneNumber1", "").put("height", "").put("weight", "").put("note", "")
				.put("roleId", num(str(body, "roleId"), 3)).put("status", true).put("genderId", num(str(body, "genderId"), 1))
				.put("membershipId", "").put("preferedSide", JSONObject.NULL).put("dob", JSONObject.NULL);
		members.put(id, m);
		sendInvitation(m);
		return ok(new JSONObject().put("resultStatus", new JSONObject().put("errorText", "Invitation sent")).put("userId", id));
	}

	/** Stores the multipart part "image" under the user its file name ("<userId>.jpg") names. */
	private Reply savePhoto(String contentType, byte[] raw) throws Exception {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return error(400, "Expected multipart/form-data");
		}
		String delimiter = "\r\n--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		String text = "\r\n" + new String(raw, StandardCharsets.ISO_8859_1);
		for (int i = text.indexOf(delimiter); i >= 0; ) {
			int next = text.indexOf(delimiter, i + delimiter.length());
			int start = text.indexOf("\r\n\r\n", i + delimiter.length());
			if (next < 0 || start < 0 || start > next) {
				break;
			}
			String head = text.substring(i, start);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (head.contains(" name=\"image\"") && file.find()) {
				String userId = file.group(1).replaceAll("\\.[^.]*$", "");
				if (!members.containsKey(userId)) {
					return error(404, "Unknown user " + userId);
				}
				photos.put(userId, Arrays.copyOfRange(raw, start + 2, next - 2)); // text = "\r\n" + raw
				return ok(new JSONObject().put("status", true).put("photo", photoUrl(userId)));
			}
			i = next;
		}
		return error(400, "No image part");
	}

	private Reply clubMembers(String clubId, String roleId) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject m : members.values()) {
			if (m.optString("clubId").equals(clubId) && (roleId.isEmpty() || String.valueOf(m.optInt("roleId")).equals(roleId))) {
				list.add(m);
			}
		}
		list.sort((a, b) -> a.optString("firstName").compareToIgnoreCase(b.optString("firstName")));
		JSONArray out = new JSONArray();
		for (JSONObject m : list) {
			out.put(member(m));
		}
		return ok(out);
	}

	// ---- teams and favourites -------------------------------------------------------------------

	private static boolean isIn(JSONObject t, String userId) {
		return t.optString("headCoach").equals(userId) || t.optString("teamCreator").equals(userId)
				|| contains(t.optJSONArray("members"), userId);
	}

	private static boolean contains(JSONArray list, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (list.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean inClub(JSONObject t, String clubId) {
		return t.optString("clubId").equals(clubId);
	}

	/** True when no filter value is given or the team's number equals it. */
	private static boolean matches(JSONObject t, String key, String wanted) {
		return wanted.isEmpty() || wanted.equals("null") || String.valueOf(t.optInt(key)).equals(wanted);
	}

	/** Translates a list id (1-based) into the stored value; "-1" when out of range. */
	private static String byId(int[] values, String id) {
		int i = num(id, -1);
		return id.isEmpty() ? "" : String.valueOf(i > 0 && i < values.length ? values[i] : -1);
	}

	private boolean favourite(JSONObject t, String userId) {
		for (JSONObject f : favourites) {
			if (f.optString("teamId").equals(t.optString("teamId")) && f.optString("userId").equals(userId)) {
				return true;
			}
		}
		return false;
	}

	/** A team record with both the camel-case and the lower-case keys, favourite flags for the caller. */
	private JSONObject team(JSONObject t, String caller) throws Exception {
		JSONObject o = copy(t, "members");
		for (String[] k : TEAM_KEYS) {
			o.put(k[1], t.get(k[0]));
		}
		String id = t.getString("teamId");
		JSONArray favs = new JSONArray();
		for (JSONObject f : favourites) {
			if (f.optString("teamId").equals(id)) {
				favs.put(new JSONObject().put("id", f.getInt("id")).put("userid", f.optString("userId")));
			}
		}
		return o.put("teamGuid", id).put("teamid", id).put("clubGuid", t.optString("clubId"))
				.put("favorite", favourite(t, caller)).put("DkFavourites", favs);
	}

	private JSONArray teamList(String caller, Predicate<JSONObject> keep) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject t : teams.values()) {
			if (keep.test(t)) {
				out.put(team(t, caller));
			}
		}
		return out;
	}

	private Reply listTeamsOfUser(JSONObject body, String caller) throws Exception {
		String userId = str(body, "userid");
		return ok(new JSONObject().put("data", teamList(caller, t -> isIn(t, userId)
				&& matches(t, "raceCategory", str(body, "genderid")) && matches(t, "raceBoatSize", str(body, "raceboatsize"))
				&& matches(t, "raceDistance", str(body, "racedistance")) && matches(t, "raceDivision", str(body, "raceagecategory")))));
	}

	private Reply createTeam(JSONObject body, String caller) throws Exception {
		JSONObject t = new JSONObject().put("teamId", randomText(8));
		for (String k : new String[] {"teamName", "teamNameTitle1", "teamNameTitle2", "headCoach", "clubId", "teamCreator"}) {
			t.put(k, str(body, k));
		}
		for (String k : new String[] {"raceCategory", "raceDistance", "raceDivision", "raceBoatSize"}) {
			t.put(k, num(str(body, k), 0));
		}
		t.put("crewConfigurationId", JSONObject.NULL).put("members", new JSONArray());
		teams.put(t.getString("teamId"), t);
		return ok(team(t, caller));
	}

	private Reply saveMembers(JSONObject body) throws Exception {
		JSONObject t = teams.get(str(body, "teamid"));
		if (t == null) {
			return error(404, "Unknown team " + str(body, "teamid"));
		}
		JSONArray ids = body.optJSONArray("memberIds");
		JSONArray list = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			list.put(ids.optString(i));
		}
		t.put("members", list);
		return ok(new JSONObject().put("status", true).put("teamId", t.getString("teamId")));
	}

	private Reply teamMembers(String teamId) throws Exception {
		JSONObject t = teams.get(teamId);
		if (t == null) {
			return error(404, "Unknown team " + teamId);
		}
		JSONArray out = new JSONArray();
		JSONArray ids = t.getJSONArray("members");
		for (int i = 0; i < ids.length(); i++) {
			if (members.containsKey(ids.optString(i))) {
				out.put(member(members.get(ids.optString(i))));
			}
		}
		return ok(out);
	}

	/** Copies a team (new id, same fields and members) and its own crew configuration. */
	private Reply copyTeam(String teamId) throws Exception {
		JSONObject t = teams.get(teamId);
		if (t == null) {
			return error(404, "Unknown team " + teamId);
		}
		JSONObject c = new JSONObject(t.toString()).put("teamId", randomText(8));
		JSONObject crew = crews.get(t.optString("crewConfigurationId"));
		if (crew != null) {
			JSONObject cc = new JSONObject(crew.toString()).put("crewconfigurationid", randomText(8))
					.put("teamid", c.getString("teamId")).put("raceid", "");
			crews.put(cc.getString("crewconfigurationid"), cc);
			c.put("crewConfigurationId", cc.getString("crewconfigurationid"));
		}
		teams.put(c.getString("teamId"), c);
		return ok(new JSONObject().put("status", true).put("teamId", c.getString("teamId")));
	}

	private Reply setFavourite(JSONObject body) throws Exception {
		String teamId = str(body, "TeamId");
		String userId = str(body, "UserId");
		if (!teams.containsKey(teamId) || !members.containsKey(userId)) {
			return error(404, "Unknown team or user");
		}
		for (JSONObject f : favourites) {
			if (f.optString("teamId").equals(teamId) && f.optString("userId").equals(userId)) {
				return ok(f);
			}
		}
		JSONObject f = new JSONObject().put("id", nextFavouriteId++).put("userId", userId).put("teamId", teamId);
		favourites.add(f);
		return ok(f);
	}

	/** Drops the user's favourite of that team (or with that favourite id). */
	private Reply deleteFavourite(String userId, String teamOrFavouriteId) throws Exception {
		int removed = 0;
		for (Iterator<JSONObject> it = favourites.iterator(); it.hasNext(); ) {
			JSONObject f = it.next();
			if (f.optString("userId").equals(userId) && (f.optString("teamId").equals(teamOrFavouriteId)
					|| f.optString("id").equals(teamOrFavouriteId))) {
				it.remove();
				removed++;
			}
		}
		return ok(new JSONObject().put("status", true).put("removed", removed));
	}

	// ---- races and crew configurations ----------------------------------------------------------

	private static JSONArray select(Map<String, JSONObject> map, Predicate<JSONObject> keep) {
		JSONArray out = new JSONArray();
		for (JSONObject o : map.values()) {
			if (keep.test(o)) {
				out.put(o);
			}
		}
		return out;
	}

	private Reply createRace(JSONObject body) throws Exception {
		JSONObject t = teams.get(str(body, "team"));
		String distance = str(body, "racedistance");
		JSONObject r = new JSONObject().put("raceid", randomText(8)).put("racename", str(body, "racename"))
				.put("racedistance", distance.isEmpty() ? JSONObject.NULL : distance)
				.put("racegender", str(body, "racegender")).put("team", str(body, "team"))
				.put("raceboatsize", num(str(body, "raceboatsize"), t == null ? 22 : t.optInt("raceBoatSize")))
				.put("raceagecategory", str(body, "raceagecategory"));
		races.put(r.getString("raceid"), r);
		return ok(r);
	}

	/** The active members of a crew configuration's team (or of the team with that id), with their seats. */
	private Reply crewMembers(String id) throws Exception {
		JSONObject crew = crews.get(id);
		JSONObject t = teams.get(crew != null ? crew.optString("teamid") : id);
		JSONArray out = new JSONArray();
		JSONArray ids = t == null ? new JSONArray() : t.getJSONArray("members");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject m = members.get(ids.optString(i));
			if (m == null || !m.optBoolean("status")) {
				continue;
			}
			String position = "";
			JSONArray seats = crew == null ? new JSONArray() : crew.getJSONArray("membersData");
			for (int s = 0; s < seats.length(); s++) {
				if (seats.getJSONObject(s).optString("id").equals(m.optString("userId"))) {
					position = seats.getJSONObject(s).optString("position");
				}
			}
			out.put(new JSONObject().put("FirstName", m.optString("firstName")).put("LastName", m.optString("lastName"))
					.put("id", m.optString("userId")).put("status", true).put("PreferedSide", m.get("preferedSide"))
					.put("Weight", m.optString("weight")).put("Photo", photoUrl(m.optString("userId")))
					.put("position", position));
		}
		return ok(out);
	}

	/** Updates the configuration named by crewconfigurationid, or creates one. */
	private Reply saveCrew(JSONObject body) throws Exception {
		JSONObject crew = crews.get(str(body, "crewconfigurationid"));
		if (crew == null) {
			crew = new JSONObject().put("crewconfigurationid", randomText(8)).put("crewconfigurationname", "")
					.put("teamid", "").put("raceid", "");
			crews.put(crew.getString("crewconfigurationid"), crew);
		}
		for (String k : new String[] {"crewconfigurationname", "teamid", "raceid"}) {
			if (!str(body, k).isEmpty()) {
				crew.put(k, str(body, k));
			}
		}
		JSONArray given = body.optJSONArray("membersData");
		JSONArray seats = new JSONArray();
		for (int i = 0; given != null && i < given.length(); i++) {
			JSONObject seat = given.optJSONObject(i);
			seats.put(new JSONObject().put("id", str(seat, "id")).put("position", str(seat, "position")));
		}
		crew.put("membersData", seats);
		JSONObject t = teams.get(crew.getString("teamid"));
		if (t != null && crew.getString("raceid").isEmpty()) {
			t.put("crewConfigurationId", crew.getString("crewconfigurationid"));
		}
		return ok(crew);
	}
}
