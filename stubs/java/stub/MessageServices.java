// A stand-in for the app's backend server (for tests and local runs): private messages, conversations and the two chat channels.
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class MessageServices extends Handlers {
    MessageServices(Store s) { super(s); }

    static final String PREMIUM = "premium";

    @Override
    void register(Map<String, Route> m) {
        add(m, "EnvoiMessagePrive.aspx", this::envoyer, "GROUPE", "ID");
        add(m, "UploadPhotoMp.aspx", this::envoyerPhoto, "GROUPE", "ID");
        add(m, "GetConversation.aspx", this::conversation);
        add(m, "GetMessagePrives.aspx", this::conversations);
        add(m, "SupprimerConversation.aspx", this::supprimer);
        add(m, "ExportConversationEmail.aspx", this::exporter);
        add(m, "AddShout.aspx", this::addShout, "ID");
        add(m, "GetShoutbox.aspx", this::shoutbox);
    }

    /**
     * did, rid (SENDER id of the recipient), p (pseudo), lang, groupe (conversation id, empty = new), msg, ip,
     * with_statut_sender → STATUS OK + GROUPE + ID; KO2 (GROUPE still present) when the recipient filtered the caller.
     */
    private void envoyer(Req r, Xml x) {
        Store.Account me = caller(r, true);
        Store.Mp[] res = new Store.Mp[1];
        Store.Conversation c = s.sendMp(me, r.uid(), r.get("rid"), r.get("groupe"), r.get("msg"), r.get("p", "pseudo"),
                flag(r, "with_statut_sender"), res);
        answer(x, c, res[0]);
    }

    /** multipart: did/uid, sig, rid, groupe, lang + JPEG file part → as EnvoiMessagePrive, content "/imgs/<file>.jpg". */
    private void envoyerPhoto(Req r, Xml x) {
        Store.Account me = caller(r, true);
        if (r.file == null) throw new Xml.Ko("image");
        // refusals (unknown recipient, KO2) are found before the image is kept
        Store.Mp[] res = new Store.Mp[1];
        String conv = r.get("groupe");
        Store.Account other;
        if (!conv.isEmpty()) {
            Store.Conversation c;
            try { c = s.conversations.get(Long.parseLong(conv)); } catch (NumberFormatException e) { c = null; }
            if (c == null || !c.has(me.name)) throw new Xml.Ko("conversation");
            other = s.accounts.get(c.other(me.name));
        } else {
            other = s.resolveUser(r.get("rid"));
            if (other == null || other.name.equals(me.name)) throw new Xml.Ko("destinataire");
        }
        if (s.filtered(other.name, me.name)) {
            Store.Conversation c = conv.isEmpty() ? s.conversationBetween(me.name, other.name) : s.conversations.get(Long.parseLong(conv));
            answer(x, c, null);
            return;
        }
        Store.Conversation c = s.sendMp(me, r.uid(), r.get("rid"), conv, s.saveImage(r.file), "", false, res);
        answer(x, c, res[0]);
    }

    private static void answer(Xml x, Store.Conversation c, Store.Mp mp) {
        x.status(mp == null ? "KO2" : "OK")
                .el("GROUPE", c == null ? "" : String.valueOf(c.id))
                .el("ID", mp == null ? "" : String.valueOf(mp.id));
    }

    private Store.Conversation participantConv(Req r, Store.Account me) {
        Store.Conversation c;
        try { c = s.conversations.get(Long.parseLong(r.get("groupe"))); } catch (NumberFormatException e) { c = null; }
        if (c == null || !c.has(me.name)) throw new Xml.Ko("conversation");
        return c;
    }

    /**
     * uid, sig, groupe, midmin (optional) → MESSAGE_PRIVE nodes with id > midmin not deleted by the caller, newest first.
     * The MPs addressed to the caller become read (LU=1).
     */
    private void conversation(Req r, Xml x) {
        Store.Account me = caller(r, true);
        Store.Conversation c = participantConv(r, me);
        long min = r.num("midmin", -1);
        List<Store.Mp> l = new ArrayList<>();
        for (Store.Mp m : s.visibleMps(c, me.name)) {
            if (m.dest.equals(me.name)) m.read = true;
            if (m.id > min) l.add(m);
        }
        Collections.reverse(l);
        x.status("OK");
        for (Store.Mp m : l) mp(x, m, c, me.name);
    }

    /**
     * uid, sig, fromDate ("yyyy-MM-dd HH:mm:ss" of the client's clock, "" = all) → for each conversation of the caller whose
     * latest MP he has not deleted, that latest MP, newest conversation first; conversations with no MP since fromDate
     * are left out, with one day of slack because the date comes from the client's clock.
     */
    private void conversations(Req r, Xml x) {
        Store.Account me = caller(r, true);
        String from = r.get("fromDate", "fromdate");
        String since = "";
        if (from.length() >= 10) {
            try {
                since = java.time.LocalDateTime.parse(from.length() >= 19 ? from.substring(0, 19) : from.substring(0, 10) + " 00:00:00", Store.FMT)
                        .minusDays(1).format(Store.FMT);
            } catch (java.time.format.DateTimeParseException e) { since = ""; }
        }
        List<Store.Mp> latest = new ArrayList<>();
        for (Store.Conversation c : s.conversations.values()) {
            if (!c.has(me.name)) continue;
            List<Store.Mp> l = s.visibleMps(c, me.name);
            if (l.isEmpty()) continue;
            Store.Mp last = l.get(l.size() - 1);
            if (last.date.compareTo(since) >= 0) latest.add(last);
        }
        latest.sort(Comparator.comparingLong((Store.Mp m) -> m.id).reversed());
        x.status("OK");
        for (Store.Mp m : latest) mp(x, m, s.conversations.get(m.conv), me.name);
    }

    /** uid, sig, groupe: deleted for the caller only, up to its latest MP; a later MP shows the conversation again. */
    private void supprimer(Req r, Xml x) {
        Store.Account me = caller(r, true);
        Store.Conversation c = participantConv(r, me);
        long max = 0;
        for (Store.Mp m : s.mps.values()) if (m.conv == c.id) max = Math.max(max, m.id);
        c.deleteFor(me.name, max);
        x.status("OK");
    }

    /** uid, sig, groupe → the conversation (as the caller sees it) mailed to the caller's address. */
    private void exporter(Req r, Xml x) {
        Store.Account me = caller(r, true);
        Store.Conversation c = participantConv(r, me);
        if (me.email.isEmpty()) throw new Xml.Ko("email");
        StringBuilder body = new StringBuilder();
        for (Store.Mp m : s.visibleMps(c, me.name)) {
            body.append(m.date).append(" - ").append(m.sender).append(" : ")
                    .append(Store.isImage(m.content) ? s.base + m.content.substring(1) : m.content).append("\n");
        }
        s.mail(me.email, ("en".equals(me.lang) ? "Conversation #" : "Conversation n°") + c.id, body.toString());
        x.status("OK");
    }

    /**
     * uid, sig, ua, type ("premium" or "-"), with_statut_sender, shout, pseudo, lng → ID.
     * Stored CONTENT = shout + " [" + pseudo + "]". The premium channel is for premium accounts only.
     */
    private void addShout(Req r, Xml x) {
        Store.Account me = caller(r, true);
        String channel = PREMIUM.equalsIgnoreCase(r.get("type")) ? PREMIUM : "";
        if (channel.equals(PREMIUM) && !me.premium) throw new Xml.Ko("premium");
        String text = r.get("shout", "msg");
        String pseudo = r.get("pseudo", "p");
        if (text.isEmpty() || pseudo.isEmpty()) throw new Xml.Ko("parametre");
        s.usePseudo(me, pseudo);
        Store.Shout sh = new Store.Shout(s.nextShout++, channel, lang(r, me), me.name, text + " [" + pseudo + "]",
                flag(r, "with_statut_sender") ? me.infos : "", Store.now());
        s.shouts.put(sh.id, sh);
        x.status("OK").el("ID", sh.id);
    }

    /**
     * uid, sig, ua, from (last shout id, -1 = start), type ("premium" or ""), lng → SHOUT(ID, CONTENT, DATE, SENDER,
     * STATUT_SENDER) of the channel and language with id > from (from < 0: the latest 50), newest first, without those of
     * accounts the caller filtered. SENDER is the author's public id, except the caller's own shouts, which carry the uid
     * he called with (the client colours shouts whose SENDER equals its uid).
     */
    private void shoutbox(Req r, Xml x) {
        Store.Account me = caller(r, false);
        String channel = PREMIUM.equalsIgnoreCase(r.get("type")) ? PREMIUM : "";
        if (channel.equals(PREMIUM) && (me == null || !me.premium)) throw new Xml.Ko("premium");
        long from = r.num("from", -1);
        String lang = r.lang();
        List<Store.Shout> l = new ArrayList<>();
        for (Store.Shout sh : s.shouts.values()) {
            if (!sh.channel.equals(channel) || (!lang.isEmpty() && !lang.equals(sh.lang))) continue;
            if (sh.id <= from || (me != null && s.filtered(me.name, sh.author))) continue;
            l.add(sh);
        }
        if (from < 0 && l.size() > 50) l = l.subList(l.size() - 50, l.size());
        else if (l.size() > 300) l = l.subList(l.size() - 300, l.size());
        l = new ArrayList<>(l);
        Collections.reverse(l);
        x.status("OK");
        for (Store.Shout sh : l) {
            String sender = me != null && sh.author.equals(me.name) ? r.uid() : s.pid(sh.author);
            x.open("SHOUT").el("ID", sh.id).el("CONTENT", sh.content).el("DATE", sh.date).el("SENDER", sender)
                    .el("STATUT_SENDER", sh.statut).close("SHOUT");
        }
    }
}
