// A stand-in for the app's backend server (for tests and local runs): HTTP plumbing, routing and the small API tests use.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's web services ({@code <Service>.aspx}, answered in XML as WS.md describes), uploaded images under
 * {@code /imgs/}, and a Giphy-like {@code v1/gifs/random} with its GIFs under {@code /gifs/}. Listens on 127.0.0.1 only;
 * all state is in memory and every request runs under one lock.
 */
public final class BalmStubServer {
    /** A mail the server would have sent (lost password, exports, dedications, notifications). */
    public record Mail(String to, String subject, String body) {}

    /** A bottle as stored, for tests to inspect counters. {@code reports} counts "offensive" reports. */
    public record BottleInfo(long id, String author, String categoryId, long groupId, String content, int likes, int comments,
                             int views, int reports, int wrongCategoryReports, boolean valid, boolean deleted) {}

    private final Store store = new Store();
    private final Media media = new Media();
    private final Map<String, Handlers.Route> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;

    private BalmStubServer(int port) throws IOException {
        new AccountServices(store).register(routes);
        new BottleServices(store).register(routes);
        new MessageServices(store).register(routes);
        new GroupServices(store).register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "balm-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        store.base = baseUrl;
    }

    // ---------------------------------------------------------------- public API
    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static BalmStubServer start(int port) {
        try {
            return new BalmStubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub server on port " + port, e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;/". */
    public String getBaseUrl() { return baseUrl; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The mails queued so far, oldest first (a copy). */
    public List<Mail> getOutbox() {
        synchronized (store) { return new ArrayList<>(store.outbox); }
    }

    /** The only way an account becomes premium. */
    public void setPremium(String account, boolean premium) {
        synchronized (store) { existing(account).premium = premium; }
    }

    /** The push tokens registered by the devices bound to the account. */
    public List<String> getPushTokens(String account) {
        synchronized (store) {
            String name = existing(account).name;
            List<String> l = new ArrayList<>();
            for (Store.Device d : store.devices.values()) if (name.equals(d.account) && !d.pushToken.isEmpty()) l.add(d.pushToken);
            return l;
        }
    }

    /** The sig the server expects with a device uid: upper-case md5(uid + the client's salt). */
    public static String signature(String uid) { return Store.signature(uid); }

    /**
     * Creates an account as CreerCompte does (name lower-cased, md5 of the password stored, language fr) and binds a new
     * device uid to it, which is returned (for tests that call services directly as this user, with {@link #signature}).
     */
    public String createAccount(String name, String password, String email) {
        synchronized (store) {
            Store.Account a = seed(() -> store.createAccount(name, Store.md5Hex(password), email, "fr", ""));
            String uid = java.util.UUID.randomUUID().toString();
            store.device(uid).account = a.name;
            return uid;
        }
    }

    /** Publishes a text bottle as PublierMessage does; the content is {@code text + " [" + pseudo + "]"} as the app sends it. */
    public long postBottle(String account, String categoryId, String text, String pseudo) {
        synchronized (store) {
            Store.Account a = existing(account);
            return seed(() -> store.publish(a, "", store.target(a, categoryId, ""), withPseudo(text, pseudo), pseudo, false, "", a.lang)).id;
        }
    }

    /** Publishes a photo bottle as UploadPhoto does: the JPEG is stored and served under /imgs/. */
    public long postPhoto(String account, String categoryId, byte[] jpeg) {
        synchronized (store) {
            Store.Account a = existing(account);
            return seed(() -> store.publish(a, "", store.target(a, categoryId, ""), store.saveImage(jpeg), "", false, "", a.lang)).id;
        }
    }

    /** Comments as PublierCommentaire does; throws IllegalStateException("KO2") when the bottle's author filtered the account. */
    public long postComment(String account, long bottleId, String text, String pseudo) {
        synchronized (store) {
            Store.Account a = existing(account);
            Store.Comment c = seed(() -> store.comment(a, "", bottleId, withPseudo(text, pseudo), pseudo, false));
            if (c == null) throw new IllegalStateException("KO2");
            return c.id;
        }
    }

    /**
     * Sends a private message as EnvoiMessagePrive does (the conversation between the two accounts is reused or created);
     * returns the conversation id. Throws IllegalStateException("KO2") when the recipient filtered the sender.
     */
    public long sendPrivateMessage(String fromAccount, String toAccount, String text, String pseudo) {
        synchronized (store) {
            Store.Account a = existing(fromAccount);
            Store.Mp[] res = new Store.Mp[1];
            Store.Conversation c = seed(() -> store.sendMp(a, "", toAccount, "", withPseudo(text, pseudo), pseudo, false, res));
            if (res[0] == null) throw new IllegalStateException("KO2");
            return c.id;
        }
    }

    /** The stored bottle, or null if there is none with this id. */
    public BottleInfo getBottle(long id) {
        synchronized (store) {
            Store.Bottle b = store.bottles.get(id);
            if (b == null) return null;
            return new BottleInfo(b.id, b.author, b.cat, b.group, b.content, b.likes.size(), store.visibleComments(b.id), b.views,
                    b.reportsOffensive.size(), b.reportsCategory.size(), b.valid, b.deleted);
        }
    }

    /** A group as stored: its members by account name, in joining order, and the ids of the bottles posted to it. */
    public record GroupInfo(long id, String name, String description, String creator, String lang, List<String> members,
                            List<Long> bottles) {}

    /** Creates a group as CreerGroupe does (the creator becomes its first member, in the creator's language); returns its id. */
    public long createGroup(String account, String name, String description) {
        synchronized (store) {
            Store.Account a = existing(account);
            Store.Group g = new Store.Group(store.nextGroup++, name, description, a.name, a.lang, Store.now());
            g.members.add(a.name);
            store.groups.put(g.id, g);
            return g.id;
        }
    }

    /** The group of that name (case and accents ignored), or null. */
    public GroupInfo getGroup(String name) {
        synchronized (store) {
            for (Store.Group g : store.groups.values()) {
                if (!Store.norm(g.name).equals(Store.norm(name))) continue;
                List<Long> bottles = new ArrayList<>();
                for (Store.Bottle b : store.bottles.values()) if (b.group == g.id) bottles.add(b.id);
                return new GroupInfo(g.id, g.name, g.desc, g.creator, g.lang, new ArrayList<>(g.members), bottles);
            }
            return null;
        }
    }

    /** The reports counted on a comment (once per account), or -1 if there is none with this id. */
    public int getCommentReports(long commentId) {
        synchronized (store) {
            Store.Comment c = store.comments.get(commentId);
            return c == null ? -1 : c.reports.size();
        }
    }

    private Store.Account existing(String account) {
        Store.Account a = store.account(account);
        if (a == null) throw new IllegalArgumentException("no account " + account);
        return a;
    }

    private static String withPseudo(String text, String pseudo) {
        return pseudo == null || pseudo.isEmpty() ? text : text + " [" + pseudo + "]";
    }

    private interface Seed<T> { T run(); }

    private static <T> T seed(Seed<T> s) {
        try {
            return s.run();
        } catch (Xml.Ko ko) {
            throw new IllegalArgumentException(ko.status + " " + ko.code);
        }
    }

    /** Port from args[0] (default 8080); prints the base URL and serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        BalmStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP
    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = Req.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"));
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/imgs/")) { image(ex, path.substring(6)); return; }
            if (path.startsWith("/gifs/")) { gif(ex, path.substring(6)); return; }
            if (path.endsWith("/v1/gifs/random")) { giphy(ex, Req.parse(rawQuery, null, null)); return; }
            String service = path.substring(1);
            if (service.toLowerCase(Locale.ROOT).startsWith("groupes/")) service = service.substring(8);
            Handlers.Route route = routes.get(service.toLowerCase(Locale.ROOT));
            if (route == null) { send(ex, 404, "text/plain", "not found"); return; }
            byte[] body = method.equals("POST") ? ex.getRequestBody().readAllBytes() : null;
            Req req = Req.parse(rawQuery, ex.getRequestHeaders().getFirst("Content-Type"), body);
            byte[] out;
            synchronized (store) {
                Xml x = new Xml();
                try {
                    route.service.handle(req, x);
                    out = x.bytes();
                } catch (Xml.Ko ko) {
                    Xml k = new Xml().status(ko.status).el("ERROR_MESSAGE", ko.code);
                    for (String tag : route.koElements) k.el(tag, tag.equals("PREMIUM") ? "0" : "");
                    out = k.bytes();
                }
            }
            send(ex, 200, "text/xml; charset=utf-8", out);
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", "error"); } catch (IOException ignored) { /* connection gone */ }
        } finally {
            ex.close();
        }
    }

    /** GET /imgs/&lt;file&gt; (anything after a ';' is ignored). */
    private void image(HttpExchange ex, String file) throws IOException {
        int semi = file.indexOf(';');
        if (semi >= 0) file = file.substring(0, semi);
        byte[] img;
        synchronized (store) { img = store.images.get(file); }
        if (img == null) send(ex, 404, "text/plain", "not found");
        else send(ex, 200, "image/jpeg", img);
    }

    private void gif(HttpExchange ex, String file) throws IOException {
        byte[] g = file.endsWith(".gif") ? media.gifs.get(file.substring(0, file.length() - 4)) : null;
        if (g == null) send(ex, 404, "text/plain", "not found");
        else send(ex, 200, "image/gif", g);
    }

    /**
     * Giphy's random endpoint: api_key (required, any value), tag, rating →
     * {"data":{"images":{"original":{"url":"&lt;base&gt;gifs/&lt;name&gt;.gif"}}, ...}}.
     */
    private void giphy(HttpExchange ex, Req r) throws IOException {
        // Any api_key value is accepted in this stub, unlike Giphy, which rejects a key it does
        // not know; only a missing key gets the 401.
        if (!r.has("api_key")) {
            send(ex, 401, "application/json", "{\"message\":\"No API key found in request\"}");
            return;
        }
        String name = media.pick(r.get("tag"));
        String url = baseUrl + "gifs/" + name + ".gif";
        // Width and height are always "32" in this stub, whereas Giphy reports each GIF's own
        // size. The id and title are the picked name.
        String json = "{\"data\":{\"type\":\"gif\",\"id\":\"" + name + "\",\"title\":\"" + name + "\",\"image_original_url\":\"" + url
                + "\",\"images\":{\"original\":{\"url\":\"" + url + "\",\"width\":\"32\",\"height\":\"32\"}}},"
                + "\"meta\":{\"status\":200,\"msg\":\"OK\"}}";
        send(ex, 200, "application/json", json);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
