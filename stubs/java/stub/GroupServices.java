// A stand-in for the app's backend server (for tests and local runs): groups, their members and their bottles.
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class GroupServices extends Handlers {
    GroupServices(Store s) { super(s); }

    @Override
    void register(Map<String, Route> m) {
        add(m, "CreerGroupe.aspx", this::creer, "ID");
        add(m, "RechercheGroupe.aspx", this::rechercher);
        add(m, "AbonnerGroupe.aspx", this::abonner);
        add(m, "DesabonnerGroupe.aspx", this::desabonner);
        add(m, "DetailsGroupe.aspx", this::details);
        add(m, "MesGroupes.aspx", this::mesGroupes);
        add(m, "DerniersGroupesCrees.aspx", this::derniers);
        add(m, "DerniersMessagesMesGroupes.aspx", this::derniersMessages);
    }

    private Store.Group group(Req r) {
        Store.Group g = s.groups.get(r.id("gid", "groupe"));
        if (g == null) throw new Xml.Ko("groupe");
        return g;
    }

    /**
     * uid, sig, ua, nom (3-300), desc (3-700), lang → ID.
     * Names are unique (case and accents ignored): KO "nom". The creator becomes a member.
     */
    private void creer(Req r, Xml x) {
        Store.Account a = caller(r, true);
        String nom = r.get("nom"), desc = r.get("desc");
        if (nom.length() < 3 || nom.length() > 300 || desc.length() < 3 || desc.length() > 700) throw new Xml.Ko("parametre");
        for (Store.Group g : s.groups.values()) {
            if (Store.norm(g.name).equals(Store.norm(nom))) throw new Xml.Ko("nom");
        }
        Store.Group g = new Store.Group(s.nextGroup++, nom, desc, a.name, lang(r, a), Store.now());
        g.members.add(a.name);
        s.groups.put(g.id, g);
        x.status("OK").el("ID", g.id);
    }

    /** uid, sig, ua, search, lang → GROUPE nodes whose name or description holds every word (case and accents ignored). */
    private void rechercher(Req r, Xml x) {
        Store.Account a = caller(r, false);
        List<String> q = Store.words(r.get("search", "q", "mots", "nom"));
        if (q.isEmpty()) throw new Xml.Ko("parametre");
        String lang = r.lang();
        x.status("OK");
        for (Store.Group g : newestFirst()) {
            if (!lang.isEmpty() && !lang.equals(g.lang)) continue;
            String text = Store.norm(g.name + " " + g.desc);
            boolean all = true;
            for (String w : q) if (!text.contains(w)) { all = false; break; }
            if (all) group(x, g, a);
        }
    }

    /** uid, sig, ua, gid. */
    private void abonner(Req r, Xml x) {
        Store.Account a = caller(r, true);
        group(r).members.add(a.name);
        x.status("OK");
    }

    /** uid, sig, ua, gid. */
    private void desabonner(Req r, Xml x) {
        Store.Account a = caller(r, true);
        group(r).members.remove(a.name);
        x.status("OK");
    }

    /** uid, sig, ua, gid → one GROUPE (IS_ABONNE for the caller) then its latest 50 bottles as MESSAGE nodes, newest first. */
    private void details(Req r, Xml x) {
        Store.Account a = caller(r, false);
        Store.Group g = group(r);
        x.status("OK");
        group(x, g, a);
        List<Store.Bottle> l = new ArrayList<>();
        for (Store.Bottle b : s.bottles.values()) if (b.group == g.id && listable(b, a)) l.add(b);
        Collections.reverse(l);
        for (Store.Bottle b : l.subList(0, Math.min(50, l.size()))) bottle(x, b, a, lang(r, a));
    }

    /** uid, sig, ua → the groups the caller belongs to, by name. */
    private void mesGroupes(Req r, Xml x) {
        Store.Account a = caller(r, true);
        List<Store.Group> l = new ArrayList<>();
        for (Store.Group g : s.groups.values()) if (g.members.contains(a.name)) l.add(g);
        l.sort(Comparator.comparing((Store.Group g) -> Store.norm(g.name)));
        x.status("OK");
        for (Store.Group g : l) group(x, g, a);
    }

    /** uid, sig, ua, lang → the 50 latest groups of the language (all when no lang), newest first. */
    private void derniers(Req r, Xml x) {
        Store.Account a = caller(r, false);
        String lang = r.lang();
        x.status("OK");
        int n = 0;
        for (Store.Group g : newestFirst()) {
            if (!lang.isEmpty() && !lang.equals(g.lang)) continue;
            if (n++ == 50) break;
            group(x, g, a);
        }
    }

    /** uid, sig, ua → the latest 100 bottles posted in the caller's groups, newest first. */
    private void derniersMessages(Req r, Xml x) {
        Store.Account a = caller(r, true);
        List<Store.Bottle> l = new ArrayList<>();
        for (Store.Bottle b : s.bottles.values()) {
            Store.Group g = b.group == 0 ? null : s.groups.get(b.group);
            if (g != null && g.members.contains(a.name) && listable(b, a)) l.add(b);
        }
        Collections.reverse(l);
        x.status("OK");
        for (Store.Bottle b : l.subList(0, Math.min(100, l.size()))) bottle(x, b, a, lang(r, a));
    }

    private List<Store.Group> newestFirst() {
        List<Store.Group> l = new ArrayList<>(s.groups.values());
        Collections.reverse(l);
        return l;
    }
}
