// A stand-in for the app's backend server (for tests and local runs): what every service shares — routes, caller identity, node writers.
package stub;

import java.util.Locale;
import java.util.Map;

abstract class Handlers {
    interface Service { void handle(Req r, Xml x); }

    /** A service and the elements its answer always carries, written empty (or with the given text) on a KO. */
    static final class Route {
        final Service service; final String[] koElements;
        Route(Service service, String... koElements) { this.service = service; this.koElements = koElements; }
    }

    final Store s;
    Handlers(Store s) { this.s = s; }

    abstract void register(Map<String, Route> routes);

    static void add(Map<String, Route> routes, String path, Service svc, String... koElements) {
        routes.put(path.toLowerCase(Locale.ROOT), new Route(svc, koElements));
    }

    /**
     * The caller's account, from the device uid (uid/did/u) bound by CreerCompte or LoginCompte.
     * A sig, when sent, must be upper-case md5(uid + salt) (WS.md §0.3); several existing client calls send none.
     * An account name sent as ua/a must be the bound account.
     */
    Store.Account caller(Req r, boolean required) {
        String uid = r.uid();
        String sig = r.get("sig");
        if (!uid.isEmpty() && !sig.isEmpty() && !sig.equalsIgnoreCase(Store.signature(uid))) throw new Xml.Ko("signature");
        Store.Account a = null;
        if (!uid.isEmpty()) {
            Store.Device d = s.devices.get(uid);
            if (d != null && d.account != null) a = s.accounts.get(d.account);
        }
        String ua = r.ua();
        if (a != null && !ua.isEmpty() && !ua.equals(a.name)) throw new Xml.Ko("compte");
        if (a == null && required) throw new Xml.Ko("compte");
        return a;
    }

    /** The language asked for, else the caller's, else French. */
    String lang(Req r, Store.Account a) {
        String l = r.lang();
        if (!l.isEmpty()) return l;
        return a != null && a.lang != null && !a.lang.isEmpty() ? a.lang : "fr";
    }

    static String name(Store.Account a) { return a == null ? null : a.name; }

    static boolean flag(Req r, String... names) {
        String v = r.get(names);
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("oui");
    }

    // ---------------------------------------------------------------- node writers (every child, always)
    void bottle(Xml x, Store.Bottle b, Store.Account viewer, String lang) {
        Store.Group g = b.group == 0 ? null : s.groups.get(b.group);
        x.open("MESSAGE")
                .el("ID", b.id)
                .el("CATEGORIE", s.catName(b.cat, lang))
                .el("CATEGORIE_ID", b.cat)
                .el("CONTENT", b.content)
                .el("STATUT_SENDER", b.statut)
                .el("GROUPE_ID", b.group == 0 ? "-1" : String.valueOf(b.group))
                .el("GROUPE_NOM", g == null ? "" : g.name)
                .el("IS_AUTHOR", viewer != null && viewer.name.equals(b.author) ? "1" : "0")
                .el("VALIDE", b.valid ? "1" : "0")
                .el("NBCOMMS", s.visibleComments(b.id))
                .el("NBLIKES", b.likes.size())
                .el("NBVUES", b.views)
                .el("DATE_ORG", b.dateOrg)
                .el("DATE", b.date)
                .el("SENDER", s.pid(b.author))
                .el("DATE_DERNIER_COMM", b.dateLastComment)
                .close("MESSAGE");
    }

    void comment(Xml x, Store.Comment c, Store.Bottle b) {
        String pid = s.pid(c.author);
        x.open("COMMENT")
                .el("ID", c.id)
                .el("CONTENT", c.content)
                .el("SENDER_GROUP_ID", pid)
                .el("SENDER", pid)
                .el("STATUT_SENDER", c.statut)
                .el("DATE", c.date)
                .el("FROM_MESSAGE_CREATOR", c.author.equals(b.author) ? "Y" : "N")
                .close("COMMENT");
    }

    void mp(Xml x, Store.Mp m, Store.Conversation c, String viewer) {
        x.open("MESSAGE_PRIVE")
                .el("ID", m.id)
                .el("CONTENT", m.content)
                .el("SENDER_ACC", m.sender)
                .el("DEST_ACC", m.dest)
                .el("STATUT_SENDER", m.statut)
                .el("DATE", m.date)
                .el("SENDER", s.pid(m.sender))
                .el("DEST", s.pid(m.dest))
                .el("SUPPRIME", m.id <= c.deletedUpTo(viewer) ? "1" : "0")
                .el("LU", m.read ? "1" : "0")
                .el("GROUPE", c.id)
                .close("MESSAGE_PRIVE");
    }

    void group(Xml x, Store.Group g, Store.Account viewer) {
        x.open("GROUPE")
                .el("ID", g.id)
                .el("NOM", g.name)
                .el("DESC", g.desc)
                .el("NB_MEMBRES", g.members.size())
                .el("IS_ABONNE", viewer != null && g.members.contains(viewer.name) ? "1" : "0")
                .close("GROUPE");
    }

    /** Whether a bottle can be listed to a viewer: live, valid, and not by an account the viewer filtered. */
    boolean listable(Store.Bottle b, Store.Account viewer) {
        return !b.deleted && b.valid && (viewer == null || !s.filtered(viewer.name, b.author));
    }
}
