// A stand-in for the app's backend server (for tests and local runs): one request's parameters and uploaded file.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parameters of a call: the query string (form-decoded: '+' is a space, %XX a byte, UTF-8), plus, for a POST,
 * the url-encoded form or the multipart/form-data fields (multipart text is taken as sent, not decoded).
 * Names are matched case-insensitively; the first value of a name wins.
 */
final class Req {
    final Map<String, String> params = new HashMap<>();
    byte[] file;          // the first multipart part that has a filename
    String fileField;

    static Req parse(String rawQuery, String contentType, byte[] body) {
        Req r = new Req();
        r.addForm(rawQuery);
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (body != null && body.length > 0) {
            if (ct.startsWith("multipart/form-data")) r.addMultipart(contentType, body);
            else if (ct.startsWith("application/x-www-form-urlencoded")) r.addForm(new String(body, StandardCharsets.ISO_8859_1));
        }
        return r;
    }

    /** The trimmed value of the first present name, or "". */
    String get(String... names) {
        for (String n : names) {
            String v = params.get(n.toLowerCase(Locale.ROOT));
            if (v != null) return v.trim();
        }
        return "";
    }

    boolean has(String name) { return params.containsKey(name.toLowerCase(Locale.ROOT)); }

    /** Device id: uid, did or u. */
    String uid() { return get("uid", "did", "u"); }

    /** Caller's account name as sent (ua or a), lower-cased. */
    String ua() { return get("ua", "a").toLowerCase(Locale.ROOT); }

    /** Language: lang or lng, reduced to "fr"/"en", "" when absent. */
    String lang() { return normLang(get("lang", "lng")); }

    static String normLang(String l) {
        l = l == null ? "" : l.trim().toLowerCase(Locale.ROOT);
        if (l.isEmpty() || l.equals("null")) return "";
        return l.startsWith("en") ? "en" : "fr";
    }

    long num(String name, long dflt) {
        String v = get(name);
        if (v.isEmpty()) return dflt;
        try { return Long.parseLong(v); } catch (NumberFormatException e) { throw new Xml.Ko("parametre"); }
    }

    /** A required positive id. */
    long id(String... names) {
        String v = get(names);
        try {
            long l = Long.parseLong(v);
            if (l > 0) return l;
        } catch (NumberFormatException e) { /* below */ }
        throw new Xml.Ko("parametre");
    }

    private void put(String k, String v) { params.putIfAbsent(k.toLowerCase(Locale.ROOT), v); }

    private void addForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            put(decode(k), decode(v));
        }
    }

    /** Form decoding that never fails: a '%' not followed by two hex digits is kept as it is. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') out.write(' ');
            else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) { b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8); i++; }
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) { return Character.digit(c, 16); }

    private void addMultipart(String contentType, byte[] body) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = part.substring(9).trim();
                if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null || boundary.isEmpty()) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            part(body, start, Math.max(start, end));
            pos = next;
        }
    }

    private void part(byte[] body, int start, int end) {
        int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int skip = 4;
        if (sep < 0 || sep > end) { sep = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
        if (sep < 0 || sep > end) return;
        String headers = new String(body, start, sep - start, StandardCharsets.UTF_8);
        String name = null, filename = null;
        for (String line : headers.split("\r?\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
            name = attr(line, "name");
            filename = attr(line, "filename");
        }
        int dataStart = Math.min(sep + skip, end);
        if (name == null) return;
        if (filename != null) {
            if (file == null) {
                file = java.util.Arrays.copyOfRange(body, dataStart, end);
                fileField = name;
            }
        } else {
            put(name, new String(body, dataStart, end - dataStart, StandardCharsets.UTF_8));
        }
    }

    /** Value of name="..." in a Content-Disposition line (not matching inside "filename" for "name"). */
    private static String attr(String line, String attr) {
        String low = line.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int i = low.indexOf(attr + "=", from);
            if (i < 0) return null;
            char before = i == 0 ? ';' : low.charAt(i - 1);
            if (before == ';' || before == ' ' || before == '\t') {
                int v = i + attr.length() + 1;
                if (v < line.length() && line.charAt(v) == '"') {
                    int q = line.indexOf('"', v + 1);
                    return q < 0 ? line.substring(v + 1) : line.substring(v + 1, q);
                }
                int e = line.indexOf(';', v);
                return (e < 0 ? line.substring(v) : line.substring(v, e)).trim();
            }
            from = i + 1;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
