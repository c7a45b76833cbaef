// A stand-in for the app's backend server (for tests and local runs): the in-memory data model and the rules the handlers share.
package stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/** All state; every access happens under the server's single lock (see BalmStubServer.dispatch). */
final class Store {
    /** Same constant as the client's Buffers/UserId.java: sig = upper-case md5(uid + SALT). */
    static final String SALT = "SIGNATURE_SALT_PLACEHOLDER";
    static final int MAX_FAILED_LOGINS = 5;
    static final int REPORTS_TO_HIDE = 3;
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** This server's base URL ("http://127.0.0.1:<port>/"), for image links in mails. */
    String base = "";
    final SecureRandom secure = new SecureRandom();
    final Random random = new Random();

    // ---------------------------------------------------------------- model
    static final class Account {
        final long id; final String name; final String pid; final String created;
        String pwdMd5, email, infos = "", lang;
        boolean premium, notifMail, locked;
        int failedLogins;
        Account(long id, String name, String pid, String created) { this.id = id; this.name = name; this.pid = pid; this.created = created; }
    }

    static final class Device {
        final String uid; final String created;
        String account, lang = "", pushToken = "";
        Device(String uid, String created) { this.uid = uid; this.created = created; }
    }

    static final class Bottle {
        final long id; final String author, authorUid, content, dateOrg, lang, statut, dedicace;
        final String cat; final long group;   // group 0 = none
        String date, dateLastComment = "";
        boolean valid = true, deleted;
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> reportsOffensive = new HashSet<>(), reportsCategory = new HashSet<>();
        int views;
        Bottle(long id, String author, String authorUid, String content, String cat, long group, String lang, String statut, String dedicace, String date) {
            this.id = id; this.author = author; this.authorUid = authorUid; this.content = content; this.cat = cat; this.group = group;
            this.lang = lang; this.statut = statut; this.dedicace = dedicace; this.dateOrg = date; this.date = date;
        }
    }

    static final class Comment {
        final long id, bottle; final String author, authorUid, content, statut, date;
        final Set<String> reports = new HashSet<>();
        boolean hidden;
        Comment(long id, long bottle, String author, String authorUid, String content, String statut, String date) {
            this.id = id; this.bottle = bottle; this.author = author; this.authorUid = authorUid; this.content = content; this.statut = statut; this.date = date;
        }
    }

    static final class Conversation {
        final long id; final String a, b; final String created;
        long deletedUpToA, deletedUpToB;   // MPs with id <= this are deleted for that side
        Conversation(long id, String a, String b, String created) { this.id = id; this.a = a; this.b = b; this.created = created; }
        boolean has(String acc) { return a.equals(acc) || b.equals(acc); }
        String other(String acc) { return a.equals(acc) ? b : a; }
        long deletedUpTo(String acc) { return a.equals(acc) ? deletedUpToA : deletedUpToB; }
        void deleteFor(String acc, long upTo) { if (a.equals(acc)) deletedUpToA = upTo; else deletedUpToB = upTo; }
    }

    static final class Mp {
        final long id, conv; final String sender, dest, senderUid, content, statut, date;
        boolean read;
        Mp(long id, long conv, String sender, String dest, String senderUid, String content, String statut, String date) {
            this.id = id; this.conv = conv; this.sender = sender; this.dest = dest; this.senderUid = senderUid;
            this.content = content; this.statut = statut; this.date = date;
        }
    }

    static final class Shout {
        final long id; final String channel, lang, author, content, statut, date;
        Shout(long id, String channel, String lang, String author, String content, String statut, String date) {
            this.id = id; this.channel = channel; this.lang = lang; this.author = author; this.content = content; this.statut = statut; this.date = date;
        }
    }

    static final class Group {
        final long id; final String creator, created;
        String name, desc, lang;
        final Set<String> members = new LinkedHashSet<>();
        Group(long id, String name, String desc, String creator, String lang, String created) {
            this.id = id; this.name = name; this.desc = desc; this.creator = creator; this.lang = lang; this.created = created;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();        // by lower-case name
    final Map<String, Account> accountsByPid = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();                // uid -> binding, never removed
    final Map<String, String> pseudos = new HashMap<>();                // normalised pseudo -> account
    final Map<String, String[]> categories = new LinkedHashMap<>();  // id -> {fr, en}, seeded in id order
    final Map<Long, Bottle> bottles = new TreeMap<>();
    final Map<Long, Comment> comments = new TreeMap<>();
    final Map<String, Map<Long, Boolean>> follows = new HashMap<>();    // account -> bottle -> stopped
    final Map<String, Map<Long, Long>> lastRead = new HashMap<>();      // account -> bottle -> last comment id read
    final Map<String, Set<Long>> delivered = new HashMap<>();           // account name or "uid:"+uid -> bottles served
    final Map<String, Set<String>> filters = new HashMap<>();           // filterer -> filtered accounts
    final Map<String, Set<Long>> commentFilters = new HashMap<>();      // filterer -> hidden comment ids
    final Map<Long, Conversation> conversations = new TreeMap<>();
    final Map<Long, Mp> mps = new TreeMap<>();
    final Map<Long, Shout> shouts = new TreeMap<>();
    final Map<Long, Group> groups = new TreeMap<>();
    final Map<String, byte[]> images = new HashMap<>();                 // "<hex>.jpg" -> JPEG bytes
    final List<BalmStubServer.Mail> outbox = new ArrayList<>();
    long nextAccount = 1, nextBottle = 1, nextComment = 1, nextConv = 1, nextMp = 1, nextShout = 1, nextGroup = 1;

    Store() {
        cat("1", "Amour", "Love");
        cat("2", "Amitié", "Friendship");
        cat("3", "Humour", "Humour");
        cat("4", "Confidences", "Secrets");
        cat("5", "Coups de gueule", "Rants");
        cat("8", "Divers", "Miscellaneous");
        cat("11", "Groupes", "Groups");
        cat("12", "Défi du jour", "Daily challenge");
    }

    private void cat(String id, String fr, String en) { categories.put(id, new String[] {fr, en}); }

    static final String CAT_GROUPS = "11", CAT_CHALLENGE = "12", CAT_ALWAYS = "8";

    private static final String[][] THEMES = {
        {"Racontez votre plus beau souvenir de vacances.", "Tell us about your best holiday memory."},
        {"Quel conseil donneriez-vous à votre moi de 15 ans ?", "What advice would you give your 15-year-old self?"},
        {"Décrivez la mer en trois mots.", "Describe the sea in three words."},
        {"Quel est le plat qui vous rappelle votre enfance ?", "Which dish reminds you of your childhood?"},
        {"Écrivez un message à un inconnu qui en a besoin.", "Write a message to a stranger who needs it."},
        {"Quelle chanson vous donne le sourire ?", "Which song makes you smile?"},
        {"Si vous pouviez partir demain, où iriez-vous ?", "If you could leave tomorrow, where would you go?"},
    };

    /** The daily challenge ("thème éphémère"): one theme per calendar day, the same for every caller that day. */
    static String theme(String lang) {
        int i = (int) Math.floorMod(LocalDate.now().toEpochDay(), (long) THEMES.length);
        return THEMES[i]["en".equals(lang) ? 1 : 0];
    }

    String catName(String id, String lang) {
        String[] n = categories.get(id);
        return n == null ? "" : n["en".equals(lang) ? 1 : 0];
    }

    // ---------------------------------------------------------------- helpers
    static String now() { return LocalDateTime.now().format(FMT); }

    static String daysAgo(int days) { return LocalDateTime.now().minusDays(days).format(FMT); }

    static String md5Hex(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String signature(String uid) { return md5Hex(uid.trim() + SALT).toUpperCase(Locale.ROOT); }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        secure.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** Lower-case, accents removed: for pseudo, name and word comparisons. */
    static String norm(String s) {
        String n = Normalizer.normalize(s == null ? "" : s.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "");
    }

    static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        for (String t : norm(s).split("[^\\p{L}\\p{N}]+")) if (!t.isEmpty()) w.add(t);
        return w;
    }

    /** Text of a content without its trailing " [pseudo]". */
    static String textPart(String content) {
        if (content.endsWith("]")) {
            int i = content.lastIndexOf(" [");
            if (i >= 0) return content.substring(0, i);
        }
        return content;
    }

    static boolean isImage(String content) { return content.contains("/imgs/"); }

    Device device(String uid) {
        Device d = devices.get(uid);
        if (d == null) { d = new Device(uid, now()); devices.put(uid, d); }
        return d;
    }

    Account account(String name) { return name == null ? null : accounts.get(name.trim().toLowerCase(Locale.ROOT)); }

    /** A user reference sent back by the client (a SENDER/DEST public id, a device uid, or an account name). */
    Account resolveUser(String ref) {
        if (ref == null || ref.trim().isEmpty()) return null;
        ref = ref.trim();
        Account a = accountsByPid.get(ref);
        if (a != null) return a;
        Device d = devices.get(ref);
        if (d != null && d.account != null) return accounts.get(d.account);
        return account(ref);
    }

    String pid(String account) { Account a = accounts.get(account); return a == null ? "" : a.pid; }

    // ---------------------------------------------------------------- accounts and pseudos
    Account createAccount(String name, String pwdMd5, String email, String lang, String pseudo) {
        name = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        // the client only allows names that URL-encoding leaves unchanged
        if (name.length() < 3 || !name.matches("[a-z0-9._*-]+")) throw new Xml.Ko("compte");
        if (accounts.containsKey(name)) throw new Xml.Ko("compte");
        if (pwdMd5 == null || pwdMd5.isEmpty()) throw new Xml.Ko("parametre");
        String p = norm(pseudo);
        if (!p.isEmpty() && !p.equals("giphy") && pseudos.containsKey(p)) throw new Xml.Ko("pseudo");
        String pid;
        do { pid = "u" + token(6); } while (accountsByPid.containsKey(pid));
        Account a = new Account(nextAccount++, name, pid, now());
        a.pwdMd5 = pwdMd5.toLowerCase(Locale.ROOT);
        a.email = email == null ? "" : email.trim();
        a.lang = lang == null || lang.isEmpty() ? "fr" : lang;
        accounts.put(name, a);
        accountsByPid.put(pid, a);
        if (!p.isEmpty() && !p.equals("giphy")) pseudos.put(p, name);
        return a;
    }

    /** Checks a pseudo used to publish; reserves it for the account on first use. "giphy" is free for all. */
    void usePseudo(Account a, String pseudo) {
        String p = norm(pseudo);
        if (p.isEmpty() || p.equals("giphy")) return;
        String owner = pseudos.get(p);
        if (owner == null) pseudos.put(p, a.name);
        else if (!owner.equals(a.name)) throw new Xml.Ko("pseudo");
    }

    void mail(String to, String subject, String body) { outbox.add(new BalmStubServer.Mail(to, subject, body)); }

    // ---------------------------------------------------------------- filters and follows
    boolean filtered(String filterer, String target) {
        if (filterer == null || target == null) return false;
        Set<String> f = filters.get(filterer);
        return f != null && f.contains(target);
    }

    void follow(String account, long bottle, boolean resume) {
        Map<Long, Boolean> m = follows.computeIfAbsent(account, k -> new HashMap<>());
        if (resume || !m.containsKey(bottle)) m.put(bottle, false);
    }

    boolean following(String account, long bottle) {
        Map<Long, Boolean> m = follows.get(account);
        return m != null && Boolean.FALSE.equals(m.get(bottle));
    }

    boolean stopped(String account, long bottle) {
        Map<Long, Boolean> m = follows.get(account);
        return m != null && Boolean.TRUE.equals(m.get(bottle));
    }

    // ---------------------------------------------------------------- bottles and comments
    int visibleComments(long bottle) {
        int n = 0;
        for (Comment c : comments.values()) if (c.bottle == bottle && !c.hidden) n++;
        return n;
    }

    Bottle liveBottle(long id) {
        Bottle b = bottles.get(id);
        if (b == null || b.deleted) throw new Xml.Ko("message");
        return b;
    }

    /** Where a bottle goes: a group (any account may post to it from the group's screen; category forced to 11), or a known category other than 11. */
    static final class Target { String cat; long group; }

    Target target(Account a, String cat, String groupId) {
        Target t = new Target();
        if (groupId != null && !groupId.trim().isEmpty() && !groupId.trim().equals("-1")) {
            Group g;
            try { g = groups.get(Long.parseLong(groupId.trim())); } catch (NumberFormatException e) { g = null; }
            if (g == null) throw new Xml.Ko("groupe");
            t.group = g.id;
            t.cat = CAT_GROUPS;
        } else if (cat == null || !categories.containsKey(cat.trim())) {
            throw new Xml.Ko("categorie");
        } else {
            t.cat = cat.trim();
        }
        return t;
    }

    /** PublierMessage / UploadPhoto. A dedication address gets the bottle by mail. */
    Bottle publish(Account a, String uid, Target t, String content, String pseudo, boolean withStatut, String dedicace, String lang) {
        if (content == null || content.trim().isEmpty()) throw new Xml.Ko("parametre");
        dedicace = dedicace == null ? "" : dedicace.trim().replace(' ', '+');
        if (!dedicace.isEmpty() && (!dedicace.contains("@") || dedicace.length() < 4)) throw new Xml.Ko("email");
        usePseudo(a, pseudo);
        String l = lang == null || lang.isEmpty() ? a.lang : lang;
        Bottle b = new Bottle(nextBottle++, a.name, uid == null ? "" : uid, content, t.cat, t.group, l,
                withStatut ? a.infos : "", dedicace, now());
        bottles.put(b.id, b);
        if (!dedicace.isEmpty()) {
            boolean en = "en".equals(l);
            mail(dedicace, en ? "A message in a bottle was dedicated to you" : "Une bouteille à la mer vous est dédiée",
                    (en ? "Someone dedicated this message to you:\n\n" : "Quelqu'un vous a dédié ce message :\n\n")
                            + (isImage(content) ? base + content.substring(1) : content));
        }
        return b;
    }

    /** PublierCommentaire / UploadPhotoCommentaire. Returns null when the bottle's author filtered the commenter (KO2). */
    Comment comment(Account a, String uid, long bottleId, String content, String pseudo, boolean withStatut) {
        Bottle b = liveBottle(bottleId);
        if (content == null || content.trim().isEmpty()) throw new Xml.Ko("parametre");
        if (filtered(b.author, a.name)) return null;
        usePseudo(a, pseudo);
        Comment c = new Comment(nextComment++, b.id, a.name, uid == null ? "" : uid, content, withStatut ? a.infos : "", now());
        comments.put(c.id, c);
        b.dateLastComment = c.date;
        if (!b.author.equals(a.name)) follow(a.name, b.id, true);
        Account author = accounts.get(b.author);
        if (author != null && author.notifMail && !author.name.equals(a.name) && !author.email.isEmpty()) {
            boolean en = "en".equals(author.lang);
            mail(author.email, en ? "New comment on your bottle #" + b.id : "Nouveau commentaire sur votre bouteille n°" + b.id,
                    isImage(content) ? base + content.substring(1) : content);
        }
        return c;
    }

    void report(Comment c, String reporter) {
        c.reports.add(reporter);
        if (c.reports.size() >= REPORTS_TO_HIDE) c.hidden = true;
    }

    // ---------------------------------------------------------------- private messages
    Conversation conversationBetween(String x, String y) {
        for (Conversation c : conversations.values()) if (c.has(x) && c.has(y)) return c;
        return null;
    }

    /**
     * EnvoiMessagePrive / UploadPhotoMp. convId empty = new conversation with the user designated by rid
     * (an existing conversation between the two accounts is reused). Returns the conversation, with
     * result[0] = the MP, or null in result[0] when the recipient filtered the sender (KO2).
     */
    Conversation sendMp(Account me, String uid, String rid, String convId, String content, String pseudo, boolean withStatut, Mp[] result) {
        if (content == null || content.trim().isEmpty()) throw new Xml.Ko("parametre");
        Conversation conv = null;
        String other;
        if (convId != null && !convId.trim().isEmpty()) {
            try { conv = conversations.get(Long.parseLong(convId.trim())); } catch (NumberFormatException e) { conv = null; }
            if (conv == null || !conv.has(me.name)) throw new Xml.Ko("conversation");
            other = conv.other(me.name);
        } else {
            Account o = resolveUser(rid);
            if (o == null || o.name.equals(me.name)) throw new Xml.Ko("destinataire");
            other = o.name;
            conv = conversationBetween(me.name, other);
        }
        if (filtered(other, me.name)) { result[0] = null; return conv; }
        usePseudo(me, pseudo);
        if (conv == null) {
            conv = new Conversation(nextConv++, me.name, other, now());
            conversations.put(conv.id, conv);
        }
        Mp mp = new Mp(nextMp++, conv.id, me.name, other, uid == null ? "" : uid, content, withStatut ? me.infos : "", now());
        mps.put(mp.id, mp);
        result[0] = mp;
        Account dest = accounts.get(other);
        if (dest != null && dest.notifMail && !dest.email.isEmpty()) {
            boolean en = "en".equals(dest.lang);
            mail(dest.email, en ? "New private message" : "Nouveau message privé",
                    isImage(content) ? base + content.substring(1) : content);
        }
        return conv;
    }

    /** MPs of a conversation that the account has not deleted, in id order. */
    List<Mp> visibleMps(Conversation c, String account) {
        long cut = c.deletedUpTo(account);
        List<Mp> l = new ArrayList<>();
        for (Mp m : mps.values()) if (m.conv == c.id && m.id > cut) l.add(m);
        return l;
    }

    // ---------------------------------------------------------------- images
    String saveImage(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) throw new Xml.Ko("image");
        String name;
        do { name = token(12) + ".jpg"; } while (images.containsKey(name));
        images.put(name, jpeg);
        return "/imgs/" + name;
    }
}
