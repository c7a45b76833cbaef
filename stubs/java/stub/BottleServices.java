// A stand-in for the app's backend server (for tests and local runs): bottles, comments, reception, reactions, lists, notifications.
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BottleServices extends Handlers {
    BottleServices(Store s) { super(s); }

    @Override
    void register(Map<String, Route> m) {
        add(m, "PublierMessage.aspx", this::publier, "ID");
        add(m, "UploadPhoto.aspx", this::uploadPhoto, "ID");
        add(m, "PublierCommentaire.aspx", this::commenter, "ID");
        add(m, "UploadPhotoCommentaire.aspx", this::commenterPhoto, "ID");
        add(m, "GetCommentairesMessage.aspx", this::getCommentaires);
        add(m, "GetMessage.aspx", this::getMessage);
        add(m, "GetMessagesByUser.aspx", this::getMessagesByUser);
        add(m, "RecevoirMessages.aspx", this::recevoir);
        add(m, "LikeMessage.aspx", this::like);
        add(m, "SignalerMalsain.aspx", this::signalerMessage);
        add(m, "SignalerCommentaire.aspx", this::signalerCommentaire);
        add(m, "StopSuiviMessage.aspx", this::stopSuivi);
        add(m, "SupprimerMessage.aspx", this::supprimer);
        add(m, "GetMessagesSuivis.aspx", this::suivis);
        add(m, "GetNotifications.aspx", this::notifications);
        add(m, "Search.aspx", this::search);
        add(m, "TopsComments.aspx", this::topsComments);
        add(m, "TopsDefis.aspx", this::topsDefis);
        add(m, "ExporterMessage.aspx", this::exporter);
    }

    // ---------------------------------------------------------------- publishing
    /** uid, sig, ua, cat, msg, pseudo, with_statut_sender, dedicace, groupe, lang → ID. */
    private void publier(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Target t = s.target(a, r.get("cat"), r.get("groupe", "gid"));
        Store.Bottle b = s.publish(a, r.uid(), t, r.get("msg"), r.get("pseudo", "p"), flag(r, "with_statut_sender"),
                r.get("dedicace", "e"), lang(r, a));
        x.status("OK").el("ID", b.id);
    }

    /** multipart: uid, sig, ua, cat, groupe, lang + one JPEG file part (named photo) → ID. Content "/imgs/<file>.jpg". */
    private void uploadPhoto(Req r, Xml x) {
        Store.Account a = caller(r, true);
        if (r.file == null) throw new Xml.Ko("image");
        Store.Target t = s.target(a, r.get("cat"), r.get("groupe", "gid"));
        Store.Bottle b = s.publish(a, r.uid(), t, s.saveImage(r.file), "", false, "", lang(r, a));
        x.status("OK").el("ID", b.id);
    }

    /** uid, sig, ua, mid, msg, pseudo, with_statut_sender, lang → OK + ID, or KO2 when the bottle's author filtered the caller. */
    private void commenter(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Comment c = s.comment(a, r.uid(), r.id("mid"), r.get("msg"), r.get("pseudo", "p"), flag(r, "with_statut_sender"));
        x.status(c == null ? "KO2" : "OK").el("ID", c == null ? "" : String.valueOf(c.id));
    }

    /** multipart: uid, sig, ua, mid + JPEG file part → OK + ID, or KO2. */
    private void commenterPhoto(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Bottle b = s.liveBottle(r.id("mid"));
        if (r.file == null) throw new Xml.Ko("image");
        if (s.filtered(b.author, a.name)) { x.status("KO2").el("ID", ""); return; }
        Store.Comment c = s.comment(a, r.uid(), b.id, s.saveImage(r.file), "", false);
        x.status("OK").el("ID", c.id);
    }

    // ---------------------------------------------------------------- reading
    /**
     * mid, from, ua (optional, no uid is sent) → COMMENT nodes with id > from, newest first, without hidden ones
     * and without those of accounts (or comments) ua filtered. Records that ua has read the bottle's comments.
     */
    private void getCommentaires(Req r, Xml x) {
        Store.Bottle b = s.bottles.get(r.id("mid"));
        if (b == null) throw new Xml.Ko("message");
        long from = r.num("from", -1);
        Store.Account viewer = s.account(r.ua());
        x.status("OK");
        if (b.deleted) return;
        Set<Long> hiddenForViewer = viewer == null ? Collections.emptySet() : s.commentFilters.getOrDefault(viewer.name, Collections.emptySet());
        List<Store.Comment> list = new ArrayList<>();
        long max = 0;
        for (Store.Comment c : s.comments.values()) {
            if (c.bottle != b.id) continue;
            max = Math.max(max, c.id);
            if (c.id <= from || c.hidden || hiddenForViewer.contains(c.id)) continue;
            if (viewer != null && s.filtered(viewer.name, c.author)) continue;
            list.add(c);
        }
        Collections.reverse(list);
        for (Store.Comment c : list) comment(x, c, b);
        if (viewer != null && max > 0) s.lastRead.computeIfAbsent(viewer.name, k -> new HashMap<>()).merge(b.id, max, Math::max);
    }

    /** mid (uid optional, for IS_AUTHOR) → the MESSAGE. */
    private void getMessage(Req r, Xml x) {
        Store.Account viewer = caller(r, false);
        Store.Bottle b = s.liveBottle(r.id("mid"));
        x.status("OK");
        bottle(x, b, viewer, lang(r, viewer));
    }

    /** uid, from → the bound account's bottles (from all its devices) with id > from, newest first. */
    private void getMessagesByUser(Req r, Xml x) {
        Store.Account a = caller(r, true);
        long from = r.num("from", -1);
        x.status("OK");
        List<Store.Bottle> l = new ArrayList<>();
        for (Store.Bottle b : s.bottles.values()) if (b.author.equals(a.name) && !b.deleted && b.id > from) l.add(b);
        Collections.reverse(l);
        for (Store.Bottle b : l) bottle(x, b, a, lang(r, a));
    }

    /**
     * uid, sig, ua (optional), lang, cats (";3;5;12", empty = all), vues (ids seen, ';'-separated), photos/textes (1/0), nb.
     * A random batch of valid, live bottles of the language and enabled categories (8 always), excluding the receiver's own,
     * those already delivered to him (per account, or per device without account), those in vues, those he reported and
     * those of accounts he filtered. Each served bottle is recorded as delivered and its NBVUES counted.
     * The client asks again at once when an answer holds no bottle, so an answer is never empty while a bottle remains for
     * the receiver; when none remains the answer is KO "aucun_message" (no MESSAGE) so that the client stops asking.
     */
    private void recevoir(Req r, Xml x) {
        Store.Account me = caller(r, false);
        String uid = r.uid();
        if (me == null && uid.isEmpty()) throw new Xml.Ko("parametre");
        String key = me != null ? me.name : "uid:" + uid;
        String lang = r.lang().isEmpty() ? (me != null ? me.lang : s.devices.containsKey(uid) ? s.devices.get(uid).lang : "") : r.lang();
        Set<String> cats = new HashSet<>();
        for (String c : r.get("cats", "categories").split("[;,]")) if (!c.trim().isEmpty()) cats.add(c.trim());
        Set<Long> seen = new HashSet<>();
        for (String v : r.get("vues").split("[;,]")) {
            try { if (!v.trim().isEmpty()) seen.add(Long.parseLong(v.trim())); } catch (NumberFormatException e) { /* ignored */ }
        }
        boolean photos = !r.has("photos") || flag(r, "photos");
        boolean textes = !r.has("textes") || flag(r, "textes");
        if (!photos && !textes) { photos = true; textes = true; }
        int nb = (int) Math.max(1, Math.min(20, r.num("nb", 10)));
        Set<Long> done = s.delivered.computeIfAbsent(key, k -> new HashSet<>());
        List<Store.Bottle> pool = new ArrayList<>();
        for (Store.Bottle b : s.bottles.values()) {
            if (!listable(b, me) || done.contains(b.id) || seen.contains(b.id)) continue;
            if (me != null && (b.author.equals(me.name) || b.reportsOffensive.contains(me.name) || b.reportsCategory.contains(me.name))) continue;
            if (!lang.isEmpty() && !lang.equals(b.lang)) continue;
            if (!cats.isEmpty() && !cats.contains(b.cat) && !b.cat.equals(Store.CAT_ALWAYS)) continue;
            boolean img = Store.isImage(b.content);
            if (img ? !photos : !textes) continue;
            pool.add(b);
        }
        if (pool.isEmpty()) throw new Xml.Ko("aucun_message");
        Collections.shuffle(pool, s.random);
        // bottles bumped (DATE) most recently come first within the batch
        List<Store.Bottle> batch = new ArrayList<>(pool.subList(0, Math.min(nb, pool.size())));
        batch.sort(Comparator.comparing((Store.Bottle b) -> b.date).reversed());
        x.status("OK");
        for (Store.Bottle b : batch) {
            done.add(b.id);
            b.views++;
            bottle(x, b, me, lang.isEmpty() ? b.lang : lang);
        }
    }

    // ---------------------------------------------------------------- reactions and moderation
    /** uid, sig, ua, mid: one like per account (again = OK, not counted); the liker follows the bottle. Own bottle: KO "auteur". */
    private void like(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Bottle b = s.liveBottle(r.id("mid"));
        if (b.author.equals(a.name)) throw new Xml.Ko("auteur");
        if (b.likes.add(a.name)) s.follow(a.name, b.id, false);
        x.status("OK");
    }

    /** uid, sig, ua, mid, cat (1 = wrong category, 0 = offensive): counted once per account and kind; 3 offensive reports make it VALIDE=0. */
    private void signalerMessage(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Bottle b = s.liveBottle(r.id("mid"));
        if (flag(r, "cat")) b.reportsCategory.add(a.name);
        else {
            b.reportsOffensive.add(a.name);
            if (b.reportsOffensive.size() >= Store.REPORTS_TO_HIDE) b.valid = false;
        }
        x.status("OK");
    }

    /** uid, sig, ua, cid: counted once per account; 3 reports hide the comment. */
    private void signalerCommentaire(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Comment c = s.comments.get(r.id("cid"));
        if (c == null) throw new Xml.Ko("commentaire");
        s.report(c, a.name);
        x.status("OK");
    }

    /** uid, sig, ua, mid: stops following (and notifications for it, own bottles included). */
    private void stopSuivi(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Bottle b = s.liveBottle(r.id("mid"));
        s.follows.computeIfAbsent(a.name, k -> new HashMap<>()).put(b.id, true);
        x.status("OK");
    }

    /** uid, sig, ua, mid: the author's account only. */
    private void supprimer(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Bottle b = s.liveBottle(r.id("mid"));
        if (!b.author.equals(a.name)) throw new Xml.Ko("auteur");
        b.deleted = true;
        x.status("OK");
    }

    /** uid, mid → the bottle and its comments mailed to the caller's address. */
    private void exporter(Req r, Xml x) {
        Store.Account a = caller(r, true);
        Store.Bottle b = s.liveBottle(r.id("mid"));
        if (a.email.isEmpty()) throw new Xml.Ko("email");
        boolean en = "en".equals(a.lang);
        StringBuilder body = new StringBuilder();
        body.append(b.dateOrg).append(" - ").append(s.catName(b.cat, a.lang)).append("\n")
                .append(Store.isImage(b.content) ? s.base + b.content.substring(1) : b.content).append("\n\n");
        for (Store.Comment c : s.comments.values()) {
            if (c.bottle != b.id || c.hidden) continue;
            body.append(c.date).append(" - ").append(Store.isImage(c.content) ? s.base + c.content.substring(1) : c.content).append("\n");
        }
        s.mail(a.email, (en ? "Bottle #" : "Bouteille n°") + b.id, body.toString());
        x.status("OK");
    }

    // ---------------------------------------------------------------- lists
    /** uid, sig, ua → bottles the account follows (commented or liked, not stopped), not its own, latest activity first. */
    private void suivis(Req r, Xml x) {
        Store.Account a = caller(r, true);
        List<Store.Bottle> l = new ArrayList<>();
        for (Map.Entry<Long, Boolean> f : s.follows.getOrDefault(a.name, Collections.emptyMap()).entrySet()) {
            Store.Bottle b = s.bottles.get(f.getKey());
            if (b != null && !f.getValue() && !b.deleted && !b.author.equals(a.name)) l.add(b);
        }
        l.sort(Comparator.comparing((Store.Bottle b) -> b.dateLastComment.isEmpty() ? b.dateOrg : b.dateLastComment)
                .thenComparing(b -> b.id).reversed());
        x.status("OK");
        for (Store.Bottle b : l) bottle(x, b, a, lang(r, a));
    }

    /**
     * uid, sig, ua, mp.
     * mp=0: MESSAGE nodes for the caller's bottles and followed bottles (not stopped, not deleted) having comments by others
     * newer than the last one he read (GetCommentairesMessage with ua); IS_AUTHOR=1 for his own.
     * mp=1: one MESSAGE_PRIVE (LU=0) per conversation holding unread MPs addressed to him.
     */
    private void notifications(Req r, Xml x) {
        Store.Account a = caller(r, true);
        x.status("OK");
        if (flag(r, "mp")) {
            Map<Long, Store.Mp> latest = new HashMap<>();
            for (Store.Mp m : s.mps.values()) {
                Store.Conversation c = s.conversations.get(m.conv);
                if (m.dest.equals(a.name) && !m.read && m.id > c.deletedUpTo(a.name)) latest.put(c.id, m);
            }
            for (Store.Mp m : latest.values()) mp(x, m, s.conversations.get(m.conv), a.name);
            return;
        }
        Map<Long, Long> read = s.lastRead.getOrDefault(a.name, Collections.emptyMap());
        Set<Long> listed = new HashSet<>();
        for (Store.Comment c : s.comments.values()) {
            if (listed.contains(c.bottle) || c.hidden || c.author.equals(a.name) || s.filtered(a.name, c.author)) continue;
            if (c.id <= read.getOrDefault(c.bottle, 0L)) continue;
            Store.Bottle b = s.bottles.get(c.bottle);
            if (b.deleted || s.stopped(a.name, b.id)) continue;
            if (!b.author.equals(a.name) && !s.following(a.name, b.id)) continue;
            listed.add(b.id);
            bottle(x, b, a, lang(r, a));
        }
    }

    /**
     * search (or q), lang, uid/sig/ua optional → bottles (not photos) containing every word searched, a searched word
     * matching the start of a word of the text (accents and case ignored; the " [pseudo]" suffix is not searched).
     * Newest first, at most 100.
     */
    private void search(Req r, Xml x) {
        Store.Account viewer = caller(r, false);
        List<String> q = Store.words(r.get("search", "q", "mots"));
        if (q.isEmpty()) throw new Xml.Ko("parametre");
        String lang = r.lang();
        List<Store.Bottle> l = new ArrayList<>();
        for (Store.Bottle b : s.bottles.values()) {
            if (!listable(b, viewer) || Store.isImage(b.content) || (!lang.isEmpty() && !lang.equals(b.lang))) continue;
            List<String> w = Store.words(Store.textPart(b.content));
            boolean all = true;
            for (String t : q) {
                boolean found = false;
                for (String ww : w) if (ww.startsWith(t)) { found = true; break; }
                if (!found) { all = false; break; }
            }
            if (all) l.add(b);
        }
        Collections.reverse(l);
        x.status("OK");
        for (Store.Bottle b : l.subList(0, Math.min(100, l.size()))) bottle(x, b, viewer, lang.isEmpty() ? b.lang : lang);
    }

    /** lang → the 50 most commented bottles posted in the last 7 days (at least one comment), then by likes. */
    private void topsComments(Req r, Xml x) {
        tops(r, x, null, Comparator.comparingInt((Store.Bottle b) -> s.visibleComments(b.id)).thenComparingInt(b -> b.likes.size()));
    }

    /** lang → the 50 most liked daily-challenge (category 12) bottles of the last 7 days. */
    private void topsDefis(Req r, Xml x) {
        tops(r, x, Store.CAT_CHALLENGE, Comparator.comparingInt((Store.Bottle b) -> b.likes.size()).thenComparingInt(b -> s.visibleComments(b.id)));
    }

    private void tops(Req r, Xml x, String cat, Comparator<Store.Bottle> score) {
        Store.Account viewer = caller(r, false);
        String lang = r.lang();
        String since = Store.daysAgo(7);
        List<Store.Bottle> l = new ArrayList<>();
        for (Store.Bottle b : s.bottles.values()) {
            if (!listable(b, viewer) || b.dateOrg.compareTo(since) < 0 || (!lang.isEmpty() && !lang.equals(b.lang))) continue;
            if (cat != null ? !cat.equals(b.cat) : s.visibleComments(b.id) == 0) continue;
            l.add(b);
        }
        l.sort(score.thenComparingLong(b -> b.id).reversed());
        x.status("OK");
        for (Store.Bottle b : l.subList(0, Math.min(50, l.size()))) bottle(x, b, viewer, lang.isEmpty() ? b.lang : lang);
    }
}
