// A stand-in for the app's backend server (for tests and local runs): accounts, devices, profile, push, filters, categories and daily theme.
package stub;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

final class AccountServices extends Handlers {
    AccountServices(Store s) { super(s); }

    @Override
    void register(Map<String, Route> m) {
        add(m, "CreerCompte.aspx", this::creerCompte);
        add(m, "LoginCompte.aspx", this::login);
        add(m, "Mdpperdu.aspx", this::mdpPerdu);
        add(m, "IsPremium.aspx", this::isPremium, "PREMIUM");
        add(m, "InscritPush.aspx", this::inscritPush);
        add(m, "UpdateUserAccount.aspx", this::updateUserAccount);
        add(m, "GetInfosUser.aspx", this::getInfosUser, "PREMIUM", "INFOS_USER", "EMAIL");
        add(m, "FiltrerCompte.aspx", this::filtrer);
        add(m, "DefiltrerTout.aspx", this::defiltrer);
        add(m, "GetCategoriesMessages.aspx", this::categories);
        add(m, "ThemeEphemere.aspx", this::theme, "THEME");
    }

    private void bind(String uid, Store.Account a, String lang) {
        Store.Device d = s.device(uid);
        d.account = a.name;
        if (!lang.isEmpty()) { d.lang = lang; a.lang = lang; }
    }

    /** a, u, p (md5), lang, pseudo, e. Errors: ERROR_MESSAGE "compte" (name taken or invalid), "pseudo" (owned by another). */
    private void creerCompte(Req r, Xml x) {
        String uid = r.get("u", "uid", "did");
        if (uid.isEmpty()) throw new Xml.Ko("parametre");
        // e is sent raw: a '+' of the address arrives as a space
        String email = r.get("e", "email").replace(' ', '+');
        Store.Account a = s.createAccount(r.get("a"), r.get("p"), email, r.lang(), r.get("pseudo"));
        bind(uid, a, r.lang());
        x.status("OK");
    }

    /** a, p (md5), u, lang. Errors: "identifiants", "verrouille" (after MAX_FAILED_LOGINS failures in a row). */
    private void login(Req r, Xml x) {
        String uid = r.get("u", "uid", "did");
        Store.Account a = s.account(r.get("a", "login"));
        if (a == null) throw new Xml.Ko("identifiants");
        if (a.locked) throw new Xml.Ko("verrouille");
        if (!a.pwdMd5.equalsIgnoreCase(r.get("p"))) {
            a.failedLogins++;
            if (a.failedLogins >= Store.MAX_FAILED_LOGINS) { a.locked = true; throw new Xml.Ko("verrouille"); }
            throw new Xml.Ko("identifiants");
        }
        if (uid.isEmpty()) throw new Xml.Ko("parametre");
        a.failedLogins = 0;
        bind(uid, a, r.lang());
        x.status("OK").el("PREMIUM", a.premium ? "1" : "0");
    }

    /** a, lang. New random password (md5 stored, account unlocked), mailed to the recovery address. */
    private void mdpPerdu(Req r, Xml x) {
        Store.Account a = s.account(r.get("a", "login"));
        if (a == null) throw new Xml.Ko("compte");
        if (a.email.isEmpty() || !a.email.contains("@")) throw new Xml.Ko("email");
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 10; i++) pw.append(alphabet.charAt(s.secure.nextInt(alphabet.length())));
        a.pwdMd5 = Store.md5Hex(pw.toString());
        a.locked = false;
        a.failedLogins = 0;
        boolean en = "en".equals(lang(r, a));
        s.mail(a.email, en ? "Your new password" : "Votre nouveau mot de passe",
                (en ? "Account: " : "Compte : ") + a.name + "\n" + (en ? "New password: " : "Nouveau mot de passe : ") + pw);
        x.status("OK");
    }

    /** a, u, sig → PREMIUM 1/0. */
    private void isPremium(Req r, Xml x) {
        Store.Account bound = caller(r, false);
        Store.Account a = s.account(r.get("a", "ua"));
        if (a == null) a = bound;
        if (a == null) throw new Xml.Ko("compte");
        x.status("OK").el("PREMIUM", a.premium ? "1" : "0");
    }

    /**
     * uid, sig, ua, token, push (1 register / 0 unregister; absent: register when a token is sent), lang.
     * The token is kept on the device row, which stays bound to its account.
     */
    private void inscritPush(Req r, Xml x) {
        String uid = r.uid();
        if (uid.isEmpty()) throw new Xml.Ko("parametre");
        String token = r.get("token");
        boolean register = r.has("push") ? flag(r, "push") : !token.isEmpty();
        Store.Account a = caller(r, register);
        Store.Device d = s.device(uid);
        if (register) {
            if (token.isEmpty()) throw new Xml.Ko("parametre");
            d.pushToken = token;
            if (!r.lang().isEmpty()) d.lang = r.lang();
        } else {
            d.pushToken = "";   // caller() already refused a ua that is not the device's account
        }
        x.status("OK");
    }

    /** uid, sig, ua, notifmail 1/0. */
    private void updateUserAccount(Req r, Xml x) {
        Store.Account a = caller(r, true);
        if (!r.has("notifmail") && !r.has("notif")) throw new Xml.Ko("parametre");
        a.notifMail = flag(r, "notifmail", "notif");
        x.status("OK");
    }

    /** a, u, sig → PREMIUM, INFOS_USER, EMAIL of the caller's own account. */
    private void getInfosUser(Req r, Xml x) {
        Store.Account a = caller(r, true);
        x.status("OK").el("PREMIUM", a.premium ? "1" : "0").el("INFOS_USER", a.infos).el("EMAIL", a.email);
    }

    /** did, sig, uaf (SENDER id of the user to filter), caf (comment id, may be empty), ua. */
    private void filtrer(Req r, Xml x) {
        Store.Account me = caller(r, true);
        Store.Account target = s.resolveUser(r.get("uaf"));
        String caf = r.get("caf");
        if (!caf.isEmpty()) {
            long cid;
            try { cid = Long.parseLong(caf); } catch (NumberFormatException e) { throw new Xml.Ko("parametre"); }
            Store.Comment c = s.comments.get(cid);
            if (c == null) throw new Xml.Ko("commentaire");
            s.commentFilters.computeIfAbsent(me.name, k -> new HashSet<>()).add(cid);
            if (target == null) target = s.accounts.get(c.author);
        }
        if (target == null) throw new Xml.Ko("compte");
        if (target.name.equals(me.name)) throw new Xml.Ko("compte");
        s.filters.computeIfAbsent(me.name, k -> new HashSet<>()).add(target.name);
        x.status("OK");
    }

    /** did, sig, ua: removes every filter the account made. */
    private void defiltrer(Req r, Xml x) {
        Store.Account me = caller(r, true);
        s.filters.remove(me.name);
        s.commentFilters.remove(me.name);
        x.status("OK");
    }

    /** lang → CATEGORIE(ID, NAME), ids in numeric order. */
    private void categories(Req r, Xml x) {
        String lang = r.lang().isEmpty() ? "fr" : r.lang();
        x.status("OK");
        for (Map.Entry<String, String[]> c : s.categories.entrySet()) {
            x.open("CATEGORIE").el("ID", c.getKey()).el("NAME", c.getValue()["en".equals(lang) ? 1 : 0]).close("CATEGORIE");
        }
    }

    /** lang → THEME, the day's challenge statement. */
    private void theme(Req r, Xml x) {
        x.status("OK").el("THEME", Store.theme(r.lang().toLowerCase(Locale.ROOT)));
    }
}
