// A stand-in for the app's backend server (for tests and local runs): the XML answer writer and the KO error.
package stub;

import java.nio.charset.StandardCharsets;

/** Builds one answer document: a root element, a STATUS first, then the service's elements. No DOCTYPE. */
final class Xml {
    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BALM>");
    private boolean statusWritten;

    Xml status(String s) {
        if (!statusWritten) { el("STATUS", s); statusWritten = true; }
        return this;
    }

    Xml open(String tag) { sb.append('<').append(tag).append('>'); return this; }

    Xml close(String tag) { sb.append("</").append(tag).append('>'); return this; }

    /** Always writes the element, with empty text for null. */
    Xml el(String tag, Object text) {
        sb.append('<').append(tag).append('>');
        escape(text == null ? "" : String.valueOf(text));
        sb.append("</").append(tag).append('>');
        return this;
    }

    private void escape(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    // characters XML 1.0 forbids are dropped, or the client's parser rejects the whole answer
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        if (Character.isSurrogate(c)) {
                            if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                                sb.append(c).append(s.charAt(++i));
                            }
                        } else if (c != 0xFFFE && c != 0xFFFF) {
                            sb.append(c);
                        }
                    }
            }
        }
    }

    byte[] bytes() {
        if (!statusWritten) status("OK");
        return (sb.toString() + "</BALM>").getBytes(StandardCharsets.UTF_8);
    }

    /** A refusal: answered as STATUS KO (or KO2) with ERROR_MESSAGE. */
    static final class Ko extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String status;
        final String code;
        Ko(String code) { this("KO", code); }
        Ko(String status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
    }
}
