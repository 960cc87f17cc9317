/*
 * Stand-in for the university's JSON server, which can't be had here: a small working
 * replacement, a plain HTTP/1.1 server on the JDK's sockets (its header names keep their case, as
 * the app's Set-Cookie lookup needs). It answers the app's POSTs to /api.aspx (one JSON
 * object in, one out, the session in a cookie) from the data in stubs/server/data.json, and serves
 * the student photos under /photos/. Run alone: see README.md.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    /**
     * openSession sets this cookie name and cookie() looks for it in the request's Cookie header.
     */
    private static final String COOKIE = "WU_SESSION";
    /** Commands that the demo mode and the public screens send without logging in. */
    private static final Set<String> PUBLIC = new HashSet<String>(java.util.Arrays.asList(
            "open_session", "close_session", "get_informacje", "get_wybor_przedmiotow", "get_budynki", "get_sale", "get_gry",
            "wyrejestruj_urzadzenie_mobilne"));
    /**
     * Date form of the get_rok_akademicki argument and of the first ten characters of the od/do
     * strings in timetable requests.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Handlers that add keys work on copies made through toString, so the loaded data stays as
     * read.
     */
    private final JSONObject data;
    private final File photos;
    private final ServerSocket socket;
    /**
     * Keyed by the random UUID sent in the cookie. One login may hold several sessions at once.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /** Push ids kept for each login until unregistered. */
    private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    /**
     * Keyed by login. ukryj_ogloszenie adds a news id to the login's set, and get_ogloszenia
     * leaves those ids out.
     */
    private final Map<String, Set<Integer>> hiddenNews = new ConcurrentHashMap<String, Set<Integer>>();

    /**
     * user is the object from the data itself, not a copy. field holds the przyn of the chosen
     * field of study. It stays 0 for a teacher unless choose_przyn sets it, because openSession
     * sets it only for students.
     */
    static final class Session {
        final JSONObject user;
        final boolean teacher;
        int field;

        Session(JSONObject user, boolean teacher) {
            this.user = user;
            this.teacher = teacher;
        }
    }

    /**
     * Photos are looked up in a photos folder next to the data file. The socket listens only on
     * the loopback address, with a backlog of 50; port 0 lets the system pick a free port, which
     * url() reports.
     */
    public StandInServer(File dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        photos = new File(dataFile.getParentFile(), "photos");
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static StandInServer start(int port) throws IOException, JSONException {
        // The data path is relative, so it resolves against the working directory of the process.
        final StandInServer server = new StandInServer(new File("stubs/server/data.json"), port);
        // Accepts until the socket is closed. stop() makes accept throw IOException, which ends
        // this loop. Each connection gets its own thread.
        Thread acceptor = new Thread(() -> {
            while (!server.socket.isClosed()) {
                try {
                    Socket client = server.socket.accept();
                    new Thread(() -> server.serve(client)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "stand-in server");
        // As a daemon, the acceptor does not keep the JVM alive on its own.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the port; without it, 8080 is used.
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on " + server.url() + " (run the app with -Dwu.backend.url=" + server.url() + ")");
        Thread.currentThread().join(); // serves until the process is stopped
    }

    public String url() {
        // Uses the bound port, so a server started on port 0 reports the port actually in use.
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        // Closing the socket ends the acceptor. Connections already accepted run to completion on
        // their own threads.
        socket.close();
    }

    /** Forgets every session, push id and hidden news item, as after a restart. */
    public void reset() {
        sessions.clear();
        devices.clear();
        hiddenNews.clear();
    }

    /** The push id that the server keeps for a login, or null. */
    public String deviceOf(String login) {
        return devices.get(login);
    }

    public boolean hasSession(String login) {
        // Scans every session, since sessions are keyed by cookie, not by login.
        for (Session s : sessions.values())
            if (s.user.optString("login").equals(login))
                return true;
        return false;
    }

    /** One HTTP exchange: the request's path, headers and body, and the headers of the reply. */
    static final class Exchange {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body = new byte[0];
        final StringBuilder replyHeaders = new StringBuilder();
    }

    /**
     * One request per connection: the reply says Connection: close and the socket is closed when
     * this method returns. A malformed request, such as a header without a colon or a bad length,
     * throws, so the connection is dropped without a reply.
     */
    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            Exchange exchange = new Exchange();
            // The request line is "METHOD PATH VERSION". A line without a space keeps the whole
            // text as method and uses "/" as path, which ends in a 404.
            String[] requestLine = line(in).split(" ");
            exchange.method = requestLine[0];
            exchange.path = requestLine.length > 1 ? requestLine[1] : "/";
            for (String header = line(in); !header.isEmpty(); header = line(in))
                exchange.headers.put(header.substring(0, header.indexOf(':')).trim().toLowerCase(Locale.ROOT), header.substring(header.indexOf(':') + 1).trim());
            if ("chunked".equalsIgnoreCase(exchange.headers.get("transfer-encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Each chunk starts with its size in hex, optionally followed by ";extension";
                // "1a", for example, means 26 bytes. The CRLF after each chunk is consumed by
                // line(), and a size of 0 ends the body, after which trailer lines are skipped up
                // to the blank line.
                for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                    body.write(in.readNBytes(size));
                    line(in);
                }
                for (String trailer = line(in); !trailer.isEmpty(); trailer = line(in))
                    ;
                exchange.body = body.toByteArray();
            } else if (exchange.headers.containsKey("content-length")) {
                // readNBytes returns fewer bytes if the stream ends before Content-Length is
                // reached. A request with neither header keeps the empty body.
                exchange.body = in.readNBytes(Integer.parseInt(exchange.headers.get("content-length")));
            }
            OutputStream out = c.getOutputStream();
            // Prefix matches, so a query string after the path still routes. Any other method or
            // path gets a 404 with an empty body.
            if (exchange.path.startsWith("/photos/") && exchange.method.equals("GET"))
                photo(exchange, out);
            else if (exchange.path.startsWith("/api.aspx") && exchange.method.equals("POST"))
                api(exchange, out);
            else
                send(out, exchange, 404, new byte[0]);
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    /**
     * Reads byte by byte up to LF or the end of the stream and drops every CR. ISO-8859-1 maps
     * each byte to one char. At the end of the stream it returns "", which also ends the header
     * and trailer loops.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r')
                line.write(b);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private void photo(Exchange exchange, OutputStream out) throws IOException {
        // getName keeps only the last path segment; "/photos/../a.png", for example, looks up
        // a.png in the photos folder. Every file found is sent as image/png.
        File file = new File(photos, new File(exchange.path).getName());
        if (!file.isFile()) {
            send(out, exchange, 404, new byte[0]);
        } else {
            exchange.replyHeaders.append("Content-Type: image/png\r\n");
            send(out, exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private void api(Exchange exchange, OutputStream out) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.body, StandardCharsets.UTF_8));
            // The request object is meant to hold one key, the command, whose value is the
            // argument. With more keys, the one that keys() yields first depends on the JSONObject
            // implementation.
            String command = request.keys().next();
            Session session = sessions.get(cookie(exchange));
            // Public commands can arrive with session null, so the answer cases for them do not
            // read s.
            if (session == null && !PUBLIC.contains(command)) {
                reply = new JSONObject().put("Status", "error").put("Message", "No session for this request");
            } else if (command.equals("open_session")) {
                reply = openSession(exchange, request.getJSONObject(command));
            } else {
                reply = answer(command, request.get(command), session, exchange);
            }
        } catch (JSONException | RuntimeException e) {
            reply = new JSONObject();
            try {
                reply.put("Status", "error").put("Message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        exchange.replyHeaders.append("Content-Type: application/json; charset=utf-8\r\n");
        // API replies always carry status 200. Errors are told only by the Status and Message keys
        // in the body.
        send(out, exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject openSession(Exchange exchange, JSONObject args) throws JSONException {
        // type "prac" means a teacher; any other value, or none, means a student.
        boolean teacher = "prac".equals(args.optString("type"));
        JSONObject user = find(data.getJSONArray(teacher ? "teachers" : "students"), "login", args.optString("login"));
        if (user == null || !user.getString("password").equals(args.optString("password")))
            return new JSONObject().put("not_passed", "Nieprawidłowy login lub hasło.");
        Session session = new Session(user, teacher);
        String id = UUID.randomUUID().toString();
        sessions.put(id, session);
        // The cookie is set before the field choice, so the later choose_przyn request finds this
        // session.
        exchange.replyHeaders.append("Set-Cookie: " + COOKIE + "=" + id + "; Path=/\r\n");
        if (teacher)
            return new JSONObject().put("OK", true);
        JSONArray fields = user.getJSONArray("fields");
        // The first field is preselected. With fields [3, 5], for example, the session uses 3
        // until choose_przyn changes it, and the reply lists both fields for the choice.
        session.field = fields.getInt(0);
        if (fields.length() == 1)
            return new JSONObject().put("OK", true);
        JSONArray choice = new JSONArray();
        for (int i = 0; i < fields.length(); i++)
            choice.put(new JSONObject().put("przyn", fields.getInt(i)).put("name", field(fields.getInt(i)).getString("name")));
        return new JSONObject().put("choose_przyn", choice);
    }

    private JSONObject answer(String command, Object arg, Session s, Exchange exchange) throws JSONException {
        // Commands whose argument is a plain value, such as choose_przyn, read arg directly and
        // get an empty args object.
        JSONObject args = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject();
        JSONObject r = new JSONObject();
        switch (command) {
            case "close_session":
                // Without a cookie the key is "", which matches no session, so nothing is removed
                // but OK is still sent.
                sessions.remove(cookie(exchange));
                return r.put("OK", true);
            case "choose_przyn": {
                // Accepts the id as a number or as a numeric string, e.g. 5 or "5". Anything else
                // throws and ends in an error reply.
                int id = Integer.parseInt(String.valueOf(arg));
                if (!contains(s.user.optJSONArray("fields"), id))
                    return r.put("Status", "error").put("Message", "Nieznany kierunek");
                s.field = id;
                return r.put("OK", true);
            }
            case "rejestruj_urzadzenie_mobilne":
                // One push id per login: a later registration replaces the earlier one.
                devices.put(s.user.getString("login"), args.getString("gcm_id"));
                return r.put("OK", true);
            case "wyrejestruj_urzadzenie_mobilne":
                // Removes one entry whose value is this id, whatever the login, so it also works
                // without a session.
                devices.values().remove(args.getString("gcm_id"));
                return r.put("OK", true);
            case "get_plan_zajec": {
                // With an id, the student is looked up and their first field is used. An unknown
                // id gives null and ends in an error reply. Without an id, the session's own
                // chosen field is used.
                JSONObject student = args.optInt("id") > 0 ? find(data.getJSONArray("students"), "id", String.valueOf(args.getInt("id"))) : s.user;
                int field = student == s.user ? s.field : student.getJSONArray("fields").getInt(0);
                return r.put("plan_zajec", lessons(args, field, 0));
            }
            case "get_plan_zajec_dydaktyk":
                // Without an id, the logged-in teacher's own timetable is returned.
                return r.put("plan_zajec_dydaktyk", lessons(args, 0, args.optInt("id") > 0 ? args.getInt("id") : s.user.getInt("id")));
            case "get_sale":
                return r.put("sale", rooms(args));
            case "get_budynki":
                return r.put("budynki", buildings());
            case "get_semestry": {
                JSONArray terms = new JSONArray();
                // Terms of the session's field, without their grades, which get_oceny serves
                // separately. With field 0, as for a teacher, the lookup gives null and the reply
                // is an error.
                JSONArray all = field(s.field).getJSONArray("semestry");
                for (int i = 0; i < all.length(); i++)
                    terms.put(copy(all.getJSONObject(i), "oceny"));
                return r.put("semestry", terms);
            }
            case "get_oceny": {
                JSONObject term = find(field(s.field).getJSONArray("semestry"), "id", String.valueOf(args.getInt("semester")));
                // An unknown semester gives no grades, so both averages are "".
                JSONArray grades = term == null ? new JSONArray() : term.getJSONArray("oceny");
                return r.put("oceny", new JSONObject().put("srednia", average(grades)).put("srednia_rok", average(grades)).put("dane", grades));
            }
            case "get_pracownik_tok": {
                JSONArray terms = new JSONArray();
                for (JSONObject t : teacherTerms(s))
                    terms.put(copy(t, "grupy", "teacher"));
                return r.put("pracownik_tok", terms);
            }
            case "get_grupy_prac": {
                JSONArray groups = new JSONArray();
                for (JSONObject t : teacherTerms(s))
                    if (t.getInt("rok_akademicki") == args.getInt("rok") && (t.getInt("letni") > 0) == args.getBoolean("letni"))
                        for (int i = 0; i < t.getJSONArray("grupy").length(); i++)
                            groups.put(copy(t.getJSONArray("grupy").getJSONObject(i), "oceny"));
                return r.put("grupy_prac", groups);
            }
            case "get_oceny_prac":
                return r.put("oceny_prac", groupGrades(s, args));
            case "get_ogloszenia": {
                JSONArray news = new JSONArray();
                // A login that has hidden nothing gets a fresh empty set, which is not stored.
                Set<Integer> hidden = hiddenNews.getOrDefault(s.user.getString("login"), new HashSet<Integer>());
                for (int i = 0; i < data.getJSONArray("news").length(); i++)
                    if (!hidden.contains(data.getJSONArray("news").getJSONObject(i).getInt("id")))
                        news.put(data.getJSONArray("news").getJSONObject(i));
                return r.put("ogloszenia", news);
            }
            case "ukryj_ogloszenie": {
                int id = Integer.parseInt(String.valueOf(arg));
                // An unknown news id is refused, so only existing ids are kept in the hidden set.
                if (find(data.getJSONArray("news"), "id", String.valueOf(id)) == null)
                    return r.put("Status", "error").put("Message", "Nie ma takiego ogłoszenia");
                // The set is created concurrent because requests from the same login can run in
                // parallel.
                hiddenNews.computeIfAbsent(s.user.getString("login"), k -> ConcurrentHashMap.newKeySet()).add(id);
                return r.put("OK", true);
            }
            case "get_informacje":
                return r.put("informacje", data.getJSONArray("informacje"));
            case "get_wybor_przedmiotow":
                return r.put("wybor_przedmiotow", data.getJSONArray("przedmioty"));
            case "get_gry":
                return r.put("gry", games());
            case "get_dane_finansowe":
                return r.put("dane_finansowe", finances(s.user.getJSONObject("finanse")));
            case "get_dane_personalne_stud":
                return r.put("dane_personalne_stud", student(s));
            case "get_dane_personalne_prac":
                // Credentials, id and stanowisko are removed before a teacher's record is sent
                // back.
                return r.put("dane_personalne_prac", copy(s.user, "login", "password", "id", "stanowisko"));
            case "get_rok_akademicki":
                // The argument must be yyyy-MM-dd. Any other form throws, and the reply is an
                // error.
                return r.put("rok_akademicki", academicYear(LocalDate.parse(String.valueOf(arg), DAY)));
            case "szukaj_dydaktyka":
                return r.put("dydaktycy", search("teachers", String.valueOf(arg), s));
            case "szukaj_studenta":
                return r.put("studenci", search("students", String.valueOf(arg), s));
            default:
                return r.put("Status", "error").put("Message", "Nieznane polecenie " + command);
        }
    }

    /** Lessons of a field of study (or of a teacher) on the days within the request's od..do. */
    private JSONArray lessons(JSONObject args, int fieldId, int teacherId) throws JSONException {
        // Both ends are inclusive. If od comes after do, the result is empty.
        LocalDate from = LocalDate.parse(args.getString("od").substring(0, 10), DAY);
        LocalDate to = LocalDate.parse(args.getString("do").substring(0, 10), DAY);
        JSONArray result = new JSONArray();
        JSONArray fields = data.getJSONArray("fields");
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            java.util.List<JSONObject> dayLessons = new java.util.ArrayList<JSONObject>();
            for (int f = 0; f < fields.length(); f++) {
                JSONObject field = fields.getJSONObject(f);
                // For a student (teacherId 0) only the field whose przyn matches is read. For a
                // teacher every field is scanned, and plan entries are filtered by teacher below.
                if (teacherId == 0 && field.getInt("przyn") != fieldId)
                    continue;
                JSONArray plan = field.getJSONArray("plan");
                for (int i = 0; i < plan.length(); i++) {
                    JSONObject p = plan.getJSONObject(i);
                    // day uses ISO numbering, where 1 is Monday and 7 is Sunday.
                    if (p.getInt("day") != day.getDayOfWeek().getValue() || (teacherId != 0 && p.getInt("teacher") != teacherId))
                        continue;
                    JSONObject room = find(data.getJSONArray("rooms"), "SalaID", p.getString("sala"));
                    JSONObject teacher = find(data.getJSONArray("teachers"), "id", p.getString("teacher"));
                    JSONObject lesson = new JSONObject()
                            .put("idZajElem", p.getInt("id") * 100000 + (int) (day.toEpochDay() % 100000))
                            .put("przedmiot", p.getString("przedmiot")).put("forma", p.getString("forma"))
                            .put("od", p.getString("od")).put("do", p.getString("do"))
                            .put("data", day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                            .put("sala", room.getString("SkrotSali"))
                            .put("budynek", find(data.getJSONArray("buildings"), "id", room.getString("BudynekID")).getString("nazwa"))
                            .put("idPietro", room.getInt("PietroID"));
                    // Students get idSali and the teacher's full name; teachers get idSala, the
                    // group and the study mode.
                    if (teacherId == 0)
                        lesson.put("idSali", room.getInt("SalaID"))
                                .put("prowadzacy", teacher.getString("tytul") + " " + teacher.getString("imie") + " " + teacher.getString("nazwisko"));
                    else
                        lesson.put("idSala", room.getInt("SalaID")).put("grupa", field.getString("grupa")).put("rodzaj", "stacjonarne");
                    dayLessons.add(lesson);
                }
            }
            // Within one day, lessons are sorted by their HH:mm start string. Days are added in
            // date order, so the whole list is chronological.
            dayLessons.sort((a, b) -> a.optString("od").compareTo(b.optString("od")));
            for (JSONObject lesson : dayLessons)
                result.put(lesson);
        }
        return result;
    }

    /** By idSala, by a fragment of the name, or all (id "0"), with the building's and floor's names. */
    private JSONArray rooms(JSONObject args) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray rooms = data.getJSONArray("rooms");
        String name = args.optString("nazwa").toLowerCase(Locale.ROOT);
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.getJSONObject(i);
            // idSala takes precedence over nazwa. With neither, every room matches, and an empty
            // nazwa matches every room too.
            boolean match = args.has("idSala") ? room.getString("SalaID").equals(args.getString("idSala"))
                    : args.has("nazwa") ? (room.getString("SkrotSali") + " " + room.getString("NazwaSali")).toLowerCase(Locale.ROOT).contains(name)
                    : true;
            if (!match)
                continue;
            JSONObject building = find(data.getJSONArray("buildings"), "id", room.getString("BudynekID"));
            JSONObject floor = find(building.getJSONArray("pietra"), "IdPietro", room.getString("PietroID"));
            // Each room is copied and extended with its campus, floor number and building names. A
            // room whose building or floor is missing from the data throws, and the reply is an
            // error.
            result.put(new JSONObject(room.toString()).put("IdKampusu", building.getInt("id_kampusu"))
                    .put("NumerPietra", floor.getInt("Numer")).put("NazwaBudynku", building.getString("nazwa"))
                    .put("SkrotBudynku", building.getString("skrot")).put("NazwaKampusu", building.getString("nazwa_kampusu"))
                    .put("NazwaZdjecia", ""));
        }
        return result;
    }

    /**
     * Copies every building and adds to each floor its building's id and empty picture fields.
     */
    private JSONArray buildings() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray buildings = data.getJSONArray("buildings");
        for (int i = 0; i < buildings.length(); i++) {
            JSONObject building = new JSONObject(buildings.getJSONObject(i).toString());
            JSONArray floors = building.getJSONArray("pietra");
            for (int f = 0; f < floors.length(); f++)
                floors.getJSONObject(f).put("IdBudynek", building.getInt("id")).put("Zdjecie", "").put("NazwaZdjecia", "");
            result.put(building);
        }
        return result;
    }

    /** Games with their dates set relative to today, as "yyyy-MM-dd HH:mm". */
    private JSONArray games() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray games = data.getJSONArray("gry");
        DateTimeFormatter minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        // odDni and doDni are day offsets from today's midnight. With -1 and 2, for example, a
        // game runs from yesterday 00:00 to the day after tomorrow 23:59.
        LocalDateTime today = LocalDate.now().atStartOfDay();
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = copy(games.getJSONObject(i), "odDni", "doDni");
            game.put("DataOd", today.plusDays(games.getJSONObject(i).getInt("odDni")).format(minutes));
            game.put("DataDo", today.plusDays(games.getJSONObject(i).getInt("doDni")).withHour(23).withMinute(59).format(minutes));
            result.put(game);
        }
        return result;
    }

    /**
     * subkonta is a list of two-item arrays. Each becomes "first, second", joined by <br>: two
     * accounts give "a1, b1<br>a2, b2".
     */
    private JSONObject finances(JSONObject finances) throws JSONException {
        JSONObject result = copy(finances, "subkonta");
        StringBuilder accounts = new StringBuilder();
        JSONArray sub = finances.getJSONArray("subkonta");
        for (int i = 0; i < sub.length(); i++)
            accounts.append(i > 0 ? "<br>" : "").append(sub.getJSONArray(i).getString(0)).append(", ").append(sub.getJSONArray(i).getString(1));
        return result.put("numer_subkonta", accounts.toString());
    }

    private JSONObject student(Session s) throws JSONException {
        JSONObject u = s.user, a = u.getJSONObject("adres"), field = field(s.field);
        // The flat number is appended after a slash only when it is not empty.
        String street = a.getString("ulica") + " " + a.getString("nr_dom") + (a.getString("nr_miesz").isEmpty() ? "" : "/" + a.getString("nr_miesz"));
        // The reply omits credentials and internal keys. Faculty and field name come from the
        // session's chosen field, not from the student's first field.
        return copy(u, "login", "password", "id", "fields", "semestr", "photo", "finanse", "adres")
                .put("przyn", s.field).put("wydzial", field.getString("wydzial")).put("kierunek", field.getString("name"))
                .put("adres_do_korespondencji", a)
                .put("adres_do_korespondencji_format", street + ", " + a.getString("kod") + " " + a.getString("miejscowosc"));
    }

    /** The semester that holds the day: winter from October to February, summer from March to September. */
    private JSONObject academicYear(LocalDate day) throws JSONException {
        LocalDate start, end;
        // Months 3 to 9 are the summer term, running from the first of March to the thirtieth of
        // September.
        if (day.getMonthValue() >= 3 && day.getMonthValue() <= 9) {
            start = LocalDate.of(day.getYear(), 3, 1);
            end = LocalDate.of(day.getYear(), 9, 30);
        } else {
            // For January or February the winter term began in October of the year before. Adding
            // five months and subtracting one day always ends on the last day of February, leap
            // years included.
            start = LocalDate.of(day.getMonthValue() >= 10 ? day.getYear() : day.getYear() - 1, 10, 1);
            end = start.plusMonths(5).minusDays(1);
        }
        DateTimeFormatter compact = DateTimeFormatter.ofPattern("yyyyMMdd");
        return new JSONObject().put("poczatek_semestru", start.format(compact)).put("koniec_semestru", end.format(compact));
    }

    private JSONArray search(String kind, String text, Session s) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray people = data.getJSONArray(kind);
        // Case-insensitive substring search over "imie nazwisko". Empty or blank text matches
        // everyone.
        String fragment = text.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < people.length(); i++) {
            JSONObject p = people.getJSONObject(i);
            if (!(p.getString("imie") + " " + p.getString("nazwisko")).toLowerCase(Locale.ROOT).contains(fragment))
                continue;
            if (kind.equals("teachers")) {
                result.put(new JSONObject().put("id", p.getInt("id")).put("imie", p.getString("imie")).put("nazwisko", p.getString("nazwisko"))
                        .put("tytul", p.getString("tytul")).put("stanowisko", p.getString("stanowisko")).put("email", p.getString("email"))
                        .put("telefon", p.getString("telefon_sluzbowy")));
            } else {
                // A student is reported with their first field, whatever field a session of theirs
                // has chosen.
                JSONObject field = field(p.getJSONArray("fields").getInt(0));
                result.put(new JSONObject().put("id", p.getInt("id")).put("imie", p.getString("imie")).put("nazwisko", p.getString("nazwisko"))
                        .put("numer_albumu", p.getString("nr_albumu")).put("kierunek", field.getString("name")).put("semestr", p.getString("semestr"))
                        .put("wydzial", field.getString("wydzial")).put("photo", p.getString("photo")).put("rodzaj", "stacjonarne").put("typ", "student"));
            }
        }
        return result;
    }

    private java.util.List<JSONObject> teacherTerms(Session s) throws JSONException {
        java.util.List<JSONObject> result = new java.util.ArrayList<JSONObject>();
        JSONArray terms = data.getJSONArray("teacherTerms");
        // Terms are matched by the session user's id. A student's session gives the terms, if any,
        // stored under the same number as a teacher id.
        for (int i = 0; i < terms.length(); i++)
            if (terms.getJSONObject(i).getInt("teacher") == s.user.getInt("id"))
                result.add(terms.getJSONObject(i));
        return result;
    }

    /** The students' grades of the teacher's group that id_grupy, id_sprzedmiot and id_zajęcia name. */
    private JSONArray groupGrades(Session s, JSONObject args) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject term : teacherTerms(s)) {
            JSONArray groups = term.getJSONArray("grupy");
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.getJSONObject(g);
                // Missing arguments read as 0 through optInt, so they match only groups stored
                // with 0.
                if (group.getInt("id_grupy") != args.optInt("id_grupy") || group.getInt("id_sprzedmiot") != args.optInt("id_sprzedmiot")
                        || group.getInt("id_zajęcia") != args.optInt("id_zajęcia"))
                    continue;
                JSONArray grades = group.getJSONArray("oceny");
                for (int i = 0; i < grades.length(); i++) {
                    // Each row is [student id, first attempt, retakes...]. ["17", "3.0", "4.0"],
                    // for example, gives Termin 1 = 3.0 and Poprawa 1 = 4.0. lp starts again at 1
                    // for each matching group.
                    JSONArray row = grades.getJSONArray(i);
                    JSONObject student = find(data.getJSONArray("students"), "id", row.getString(0));
                    JSONArray attempts = new JSONArray();
                    for (int a = 1; a < row.length(); a++)
                        attempts.put(new JSONObject().put("Key", a == 1 ? "Termin 1" : "Poprawa " + (a - 1)).put("Value", row.getString(a)));
                    result.put(new JSONObject().put("lp", i + 1).put("imię", student.getString("imie")).put("nazwisko", student.getString("nazwisko"))
                            .put("nr_albumu", student.getString("nr_albumu")).put("punkty", "").put("terminy_oceny", attempts));
                }
            }
        }
        return result;
    }

    /**
     * Mean of the ocena strings, formatted with two decimals and a dot. 3.0, 4.5 and 5.0 give 12.5
     * / 3 = 4.166…, so "4.17". A non-numeric grade throws and ends in an error reply.
     */
    private static String average(JSONArray grades) throws JSONException {
        double sum = 0;
        for (int i = 0; i < grades.length(); i++)
            sum += Double.parseDouble(grades.getJSONObject(i).getString("ocena"));
        return grades.length() == 0 ? "" : String.format(Locale.ROOT, "%.2f", sum / grades.length());
    }

    private JSONObject field(int id) throws JSONException {
        // Null when no field has that przyn, for example for 0.
        return find(data.getJSONArray("fields"), "przyn", String.valueOf(id));
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        // Compares optString, so a numeric value matches its decimal string (7 matches "7"). A
        // null array, or no match, gives null.
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.getJSONObject(i).optString(key).equals(value))
                return array.getJSONObject(i);
        return null;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.getInt(i) == value)
                return true;
        return false;
    }

    /** A copy of the object without the given keys. */
    private static JSONObject copy(JSONObject object, String... without) throws JSONException {
        // Going through toString makes a deep copy, so removing keys, or adding them later, leaves
        // the loaded data as it was.
        JSONObject copy = new JSONObject(object.toString());
        for (String key : without)
            copy.remove(key);
        return copy;
    }

    private static String cookie(Exchange exchange) {
        String header = exchange.headers.get("cookie");
        if (header != null)
            for (String part : header.split(";"))
                if (part.trim().startsWith(COOKIE + "="))
                    return part.trim().substring(COOKIE.length() + 1);
        // "" is never a session key, since keys are UUIDs, so a request without the cookie finds
        // no session.
        return "";
    }

    private static void send(OutputStream out, Exchange exchange, int status, byte[] body) throws IOException {
        // Only 200 and 404 are sent, so every other status is labelled Not Found. Connection:
        // close tells the client not to send another request on this socket.
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n" + exchange.replyHeaders
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
