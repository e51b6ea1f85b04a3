// Stand-in for the fax service's backend: a small working server on in-memory state with only the
// endpoints and fields the app sends and reads. Run: java -cp <classes>:<gson jar> faxserver.FaxServer [port]
// Sent faxes stay "Sending" until completeSending() (the test's stand-in for the fax carrier).
package faxserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaxServer {

    static final String[][] COUNTRIES = {{"US", "United States"}, {"CA", "Canada"}, {"GB", "United Kingdom"}};
    // countryCode, phoneType, phoneNumber, friendlyName, locality, region, postalCode, areaCode
    static final String[][] NUMBERS = {
            {"US", "local", "+14155550101", "(415) 555-0101", "San Francisco", "CA", "94103", "415"},
            {"US", "local", "+14155550102", "(415) 555-0102", "San Francisco", "CA", "94107", "415"},
            {"US", "local", "+12125550103", "(212) 555-0103", "New York", "NY", "10001", "212"},
            {"US", "tollFree", "+18005550104", "(800) 555-0104", "", "US", "", "800"},
            {"CA", "local", "+14165550105", "(416) 555-0105", "Toronto", "ON", "M5H", "416"},
            {"CA", "local", "+16045550106", "(604) 555-0106", "Vancouver", "BC", "V6B", "604"},
            {"GB", "local", "+442075550107", "+44 20 7555 0107", "London", "ENG", "EC1A", "20"},
            {"GB", "mobile", "+447700900108", "+44 7700 900108", "", "GB", "", "7700"},
    };

    static final class Account {
        String id = UUID.randomUUID().toString(), firstName, lastName, email, phone, password, pushToken;
        boolean twoFactor, paid;
        final List<JsonObject> phones = new ArrayList<>();
        final Map<String, JsonObject> contacts = new LinkedHashMap<>();
    }

    /** One fax as one account sees it; an Inbox copy shares files and texts with the sender's Outbox entry. */
    public static final class FaxLog {
        public final String id = UUID.randomUUID().toString(), email, folder, phoneFrom, phoneTo, fileId;
        public final List<byte[]> files;
        public final List<String> texts;
        public String status;
        public int star, deleted, read;
        final long seq;
        final Date created = new Date();
        Date modified = created;

        FaxLog(String email, String folder, String status, String from, String to, String fileId,
               List<byte[]> files, List<String> texts, long seq) {
            this.email = email; this.folder = folder; this.status = status; phoneFrom = from; phoneTo = to;
            this.fileId = fileId; this.files = files; this.texts = texts; this.seq = seq;
        }
    }

    record Part(String name, byte[] data) {}

    static final class Http extends RuntimeException {
        final int code;
        Http(int code, String msg) { super(msg); this.code = code; }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String[]> pendingLogins = new LinkedHashMap<>();
    private final List<FaxLog> faxes = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long seq;

    private FaxServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FaxServer start(int port) {
        try {
            return new FaxServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        FaxServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Fax server stand-in on " + s.baseUrl());
        Thread.currentThread().join();
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://localhost:" + port() + "/"; }

    public void stop() { server.stop(0); }

    // ---- test hooks ----

    public synchronized void createAccount(String first, String last, String email, String phone, String password) {
        Account a = new Account();
        a.firstName = first; a.lastName = last; a.email = email; a.phone = phone; a.password = password;
        accounts.put(email.toLowerCase(), a);
    }

    public synchronized String issueToken(String email) { return newToken(account(email)); }

    public synchronized void enableTwoFactor(String email) { account(email).twoFactor = true; }

    public synchronized String pendingLoginCode(String email) {
        String code = null;
        for (String[] p : pendingLogins.values()) if (p[0].equalsIgnoreCase(email)) code = p[1];
        return code;
    }

    public synchronized String pushToken(String email) { return account(email).pushToken; }

    public synchronized void markPaid(String email) { account(email).paid = true; }

    /** Gives the account a fax number directly, as a finished purchase would; returns the phone's entry. */
    public synchronized JsonObject addPhone(String email, String phoneNumber) {
        String friendly = phoneNumber;
        for (String[] n : NUMBERS) if (n[2].equals(phoneNumber)) friendly = n[3];
        return givePhone(account(email), phoneNumber, friendly);
    }

    /** Stores a contact for the account, as api/payload/contacts/addorupdate does. */
    public synchronized void addContact(String email, String name, String phoneNumber) {
        JsonObject c = new JsonObject();
        c.addProperty("contactName", name);
        c.addProperty("phoneNumber", phoneNumber);
        c.addProperty("friendlyPhoneNumber", phoneNumber);
        JsonArray list = new JsonArray();
        list.add(c);
        addOrUpdateContacts(account(email), list);
    }

    /** The names of the account's contacts, in the order stored. */
    public synchronized List<String> contactNames(String email) {
        List<String> names = new ArrayList<>();
        for (JsonObject c : account(email).contacts.values()) names.add(str(c, "contactName"));
        return names;
    }

    /** The same store as api/user/sendfax; returns the faxLogId. */
    public synchronized String sendFax(String email, String fromPhone, String toPhone, byte[] file, String text) {
        return storeFax(account(email), fromPhone, toPhone,
                file == null ? List.of() : List.of(file), text == null ? List.of() : List.of(text)).id;
    }

    /** The carrier's part: every "Sending" fax becomes "Sent" and lands in the inbox of the account owning toPhone. */
    public synchronized List<String> completeSending() {
        List<String> ids = new ArrayList<>();
        for (FaxLog f : new ArrayList<>(faxes)) {
            if (!"Sending".equals(f.status)) continue;
            f.status = "Sent";
            f.modified = new Date();
            ids.add(f.id);
            Account to = owner(f.phoneTo);
            if (to != null)
                faxes.add(new FaxLog(to.email, "Inbox", "Received", f.phoneFrom, f.phoneTo, f.fileId, f.files, f.texts, ++seq));
        }
        return ids;
    }

    /** The account's Outbox entries, newest first, with the stored file bytes and texts. */
    public synchronized List<FaxLog> sentFaxes(String email) {
        List<FaxLog> out = new ArrayList<>();
        for (FaxLog f : faxes) if (f.email.equalsIgnoreCase(email) && f.folder.equals("Outbox")) out.add(0, f);
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("files/") && ex.getRequestMethod().equals("GET")) {
                out = file(path.substring(6).replaceFirst("\\.pdf$", ""));
                type = "application/pdf";
            } else {
                out = new Gson().toJson(route(ex.getRequestMethod(), path,
                        ex.getRequestHeaders().getFirst("Authorization"),
                        ex.getRequestHeaders().getFirst("Content-Type"), body)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Http e) {
            code = e.code;
            out = error(e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            out = error(String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private synchronized byte[] file(String id) {
        byte[] data = files.get(id);
        if (data == null) throw new Http(404, "not found");
        return data;
    }

    private synchronized JsonElement route(String method, String path, String auth, String contentType, byte[] body) {
        String key = method + " " + path;
        switch (key) {
            case "POST register/signup": return signup(obj(body));
            case "POST generate-auth-token": return login(obj(body));
            case "POST loginWithLoginCode": return loginWithCode(obj(body));
            case "POST register/forgotpassword": return forgotPassword(obj(body));
        }
        if (!path.startsWith("api/")) throw new Http(404, "not found");
        Account a = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (a == null) throw new Http(401, "unauthorized");
        switch (key) {
            case "GET api/user/details": return details(a);
            case "GET api/user/phones": return array(a.phones);
            case "POST api/payload/pushtoken":
                a.pushToken = need(obj(body), "token");
                return result("success");
            case "POST api/user/sendfax": return sendFax(a, contentType, body);
            case "POST api/payload/faxlog/bulk-update": return bulkUpdate(a, obj(body));
            case "GET api/user/available-countries": return countries();
            case "POST api/user/add-new-phone": return addNewPhone(a, need(obj(body), "phone"));
            case "GET api/payload/contacts": return array(a.contacts.values());
            case "POST api/payload/contacts/addorupdate": return addOrUpdateContacts(a, JsonParser.parseString(text(body)).getAsJsonArray());
            case "POST api/payload/contacts/bulk-delete":
                for (JsonElement id : obj(body).getAsJsonArray("ids")) a.contacts.remove(id.getAsString());
                return result("success");
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (method.equals("GET") && path.startsWith("api/payload/fax/")) return folder(a, last);
        if (method.equals("GET") && path.startsWith("api/payload/faxlog/")) return faxJson(ownFax(a, last));
        if (method.equals("GET") && path.startsWith("api/user/country-phone-type/")) return phoneTypes(last);
        if (method.equals("POST") && path.startsWith("api/user/country-phone-list/")) return phoneList(last, obj(body));
        throw new Http(404, "not found");
    }

    // ---- accounts ----

    private JsonObject signup(JsonObject b) {
        String email = need(b, "email");
        JsonObject r = new JsonObject();
        if (accounts.containsKey(email.toLowerCase())) {
            r.addProperty("responseCode", 2);
            return r;
        }
        createAccount(str(b, "firstName"), str(b, "lastName"), email, str(b, "phone"), need(b, "password"));
        r.addProperty("responseCode", 1);
        return r;
    }

    private JsonObject login(JsonObject b) {
        Account a = accounts.get(need(b, "username").toLowerCase());
        if (a == null || !a.password.equals(str(b, "password"))) throw new Http(401, "wrong username or password");
        JsonObject r = new JsonObject();
        r.addProperty("enable2fa", a.twoFactor);
        if (a.twoFactor) {
            String loginCode = UUID.randomUUID().toString();
            pendingLogins.put(loginCode, new String[]{a.email, String.format("%06d", random.nextInt(1000000))});
            r.addProperty("tempLoginCode", loginCode);
        } else {
            r.addProperty("token", newToken(a));
        }
        return r;
    }

    private JsonObject loginWithCode(JsonObject b) {
        String loginCode = str(b, "tempLoginCode");
        String[] pending = loginCode == null ? null : pendingLogins.get(loginCode);
        if (pending == null || !pending[1].equals(str(b, "tempPasswd"))) throw new Http(401, "wrong code");
        pendingLogins.remove(loginCode);
        JsonObject r = new JsonObject();
        r.addProperty("data", newToken(account(pending[0])));
        return r;
    }

    private JsonObject forgotPassword(JsonObject b) {
        Account a = accounts.get(need(b, "emailAddress").toLowerCase());
        if (a == null) return result("email not registered");
        a.password = UUID.randomUUID().toString().substring(0, 10);
        return result("success");
    }

    private JsonObject details(Account a) {
        JsonObject r = new JsonObject();
        r.addProperty("id", a.id);
        r.addProperty("email", a.email);
        r.addProperty("firstName", a.firstName);
        r.addProperty("lastName", a.lastName);
        r.addProperty("phone", a.phone);
        r.addProperty("memberType", a.paid ? "paid" : "free");
        return r;
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return token;
    }

    private Account account(String email) {
        Account a = accounts.get(email.toLowerCase());
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    // ---- faxes ----

    private JsonObject sendFax(Account a, String contentType, byte[] body) {
        String to = null, from = null;
        List<byte[]> parts = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (Part p : multipart(contentType, body)) {
            String value = new String(p.data(), StandardCharsets.UTF_8);
            switch (p.name()) {
                case "toPhone": to = value; break;
                case "fromPhone": from = value; break;
                case "files": parts.add(p.data()); break;
                case "text":
                    for (JsonElement t : JsonParser.parseString(value).getAsJsonObject().getAsJsonArray("textArray"))
                        texts.add(t.getAsString());
                    break;
            }
        }
        FaxLog f = storeFax(a, from, to, parts, texts);
        JsonObject r = new JsonObject();
        r.addProperty("faxLogId", f.id);
        r.addProperty("status", f.status);
        return r;
    }

    private FaxLog storeFax(Account a, String from, String to, List<byte[]> parts, List<String> texts) {
        if (to == null || to.isBlank()) throw new Http(400, "toPhone required");
        if (from == null || a.phones.stream().noneMatch(p -> digits(p.get("phoneNumber").getAsString()).equals(digits(from))))
            throw new Http(400, "fromPhone is not a number of this account");
        if (parts.isEmpty() && texts.isEmpty()) throw new Http(400, "nothing to send");
        String fileId = null;
        if (!parts.isEmpty()) {
            fileId = UUID.randomUUID().toString();
            files.put(fileId, parts.get(0));
        }
        FaxLog f = new FaxLog(a.email, "Outbox", "Sending", from, to, fileId, List.copyOf(parts), List.copyOf(texts), ++seq);
        f.read = 1;
        faxes.add(f);
        return f;
    }

    private JsonArray folder(Account a, String name) {
        JsonArray r = new JsonArray();
        for (int i = faxes.size() - 1; i >= 0; i--) {
            FaxLog f = faxes.get(i);
            if (!f.email.equals(a.email)) continue;
            boolean in = switch (name) {
                case "inbox" -> f.folder.equals("Inbox") && f.deleted == 0;
                case "outbox" -> f.folder.equals("Outbox") && f.deleted == 0;
                case "sentbox" -> f.folder.equals("Outbox") && f.status.equals("Sent") && f.deleted == 0;
                case "starbox" -> f.star == 1 && f.deleted == 0;
                case "deletedfax" -> f.deleted == 1;
                default -> throw new Http(404, "no folder " + name);
            };
            if (in) r.add(faxJson(f));
        }
        return r;
    }

    private JsonObject bulkUpdate(Account a, JsonObject b) {
        String name = need(b, "name");
        int value = Integer.parseInt(need(b, "value"));
        for (JsonElement id : b.getAsJsonArray("ids")) {
            FaxLog f = ownFax(a, id.getAsString());
            switch (name) {
                case "star": f.star = value; break;
                case "delete": f.deleted = value; break;
                case "read": f.read = value; break;
                default: throw new Http(400, "unknown attribute " + name);
            }
            f.modified = new Date();
        }
        return result("success");
    }

    private FaxLog ownFax(Account a, String id) {
        for (FaxLog f : faxes) if (f.id.equals(id) && f.email.equals(a.email) && f.deleted != 2) return f;
        throw new Http(404, "no fax " + id);
    }

    private JsonObject faxJson(FaxLog f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("folder", f.folder);
        o.addProperty("status", f.status);
        o.addProperty("dateCreated", date(f.created));
        o.addProperty("dateModified", date(f.modified));
        o.addProperty("phoneFrom", f.phoneFrom);
        o.addProperty("phoneTo", f.phoneTo);
        if (f.fileId != null) o.addProperty("fileURL", baseUrl() + "files/" + f.fileId + ".pdf");
        o.addProperty("pageCount", String.valueOf(f.files.size() + f.texts.size()));
        o.addProperty("star", f.star);
        o.addProperty("deleted", f.deleted);
        o.addProperty("read", f.read);
        return o;
    }

    // ---- numbers ----

    private JsonArray countries() {
        JsonArray r = new JsonArray();
        for (String[] c : COUNTRIES) {
            JsonObject o = new JsonObject();
            o.addProperty("countryName", c[1]);
            o.addProperty("countryCode", c[0]);
            r.add(o);
        }
        return r;
    }

    private JsonObject phoneTypes(String country) {
        JsonArray types = new JsonArray();
        for (String[] n : NUMBERS)
            if (n[0].equalsIgnoreCase(country) && !types.contains(new JsonPrimitive(n[1]))) types.add(n[1]);
        JsonObject r = new JsonObject();
        r.add("subscription", types);
        return r;
    }

    private JsonArray phoneList(String country, JsonObject b) {
        String type = need(b, "phoneType"), area = str(b, "areaCode");
        JsonArray r = new JsonArray();
        for (String[] n : NUMBERS) {
            if (!n[0].equalsIgnoreCase(country) || !n[1].equals(type) || owner(n[2]) != null) continue;
            if (area != null && !area.isEmpty() && !n[7].startsWith(area) && !n[6].startsWith(area)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("friendlyName", n[3]);
            o.addProperty("phoneNumber", n[2]);
            o.addProperty("locality", n[4]);
            o.addProperty("region", n[5]);
            o.addProperty("postalCode", n[6]);
            r.add(o);
        }
        return r;
    }

    private JsonObject addNewPhone(Account a, String phone) {
        if (!a.paid) return result("payment required");
        String[] number = null;
        for (String[] n : NUMBERS) if (n[2].equals(phone)) number = n;
        if (number == null || owner(phone) != null) return result("number not available");
        JsonObject p = givePhone(a, number[2], number[3]);
        JsonObject r = result("success");
        for (String k : new String[]{"id", "phoneNumber", "friendlyName"}) r.add(k, p.get(k));
        return r;
    }

    private JsonObject givePhone(Account a, String number, String friendly) {
        JsonObject p = new JsonObject();
        p.addProperty("id", UUID.randomUUID().toString());
        p.addProperty("phoneNumber", number);
        p.addProperty("friendlyName", friendly);
        p.addProperty("status", "active");
        p.addProperty("dateExpiry", date(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
        a.phones.add(p);
        return p;
    }

    private Account owner(String number) {
        for (Account a : accounts.values())
            for (JsonObject p : a.phones) if (digits(p.get("phoneNumber").getAsString()).equals(digits(number))) return a;
        return null;
    }

    // ---- contacts ----

    private JsonObject addOrUpdateContacts(Account a, JsonArray list) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            String id = str(c, "id");
            JsonObject stored = id == null ? null : a.contacts.get(id);
            if (stored == null) {
                stored = new JsonObject();
                stored.addProperty("id", UUID.randomUUID().toString());
                a.contacts.put(stored.get("id").getAsString(), stored);
            }
            for (String k : new String[]{"contactName", "email", "phoneNumber", "friendlyPhoneNumber"})
                stored.addProperty(k, str(c, k));
        }
        return result("success");
    }

    // ---- helpers ----

    private static List<Part> multipart(String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) throw new Http(400, "multipart body expected");
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            int split = indexOf(body, headEnd, start);
            if (next < 0 || split < 0 || split > next) break;
            String head = new String(body, start, split - start, StandardCharsets.UTF_8);
            parts.add(new Part(attr(head, "name"), Arrays.copyOfRange(body, split + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static String attr(String head, String name) {
        Matcher m = Pattern.compile("(?i)(?<![a-z])" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(byte[] body) { return new String(body, StandardCharsets.UTF_8); }

    private static JsonObject obj(byte[] body) { return JsonParser.parseString(text(body)).getAsJsonObject(); }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String need(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isBlank()) throw new Http(400, key + " required");
        return v;
    }

    private static JsonObject result(String result) {
        JsonObject r = new JsonObject();
        r.addProperty("result", result);
        return r;
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray r = new JsonArray();
        items.forEach(r::add);
        return r;
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
