// A stand-in for the app's backend server (for tests and local runs): placeholder GIFs for the Giphy "random" call.
package stub;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Small solid-colour GIFs made at start-up (nothing binary is kept in the repository), each with a few tag words. */
final class Media {
    private static final Object[][] GIFS = {
        {"sea", 0x1E64C8, "sea ocean wave water boat bottle mer ocean vague eau bateau bouteille plage beach"},
        {"sun", 0xFFD21E, "sun summer hot happy soleil ete chaud joie content"},
        {"heart", 0xDC143C, "heart love kiss amour coeur bisou aime"},
        {"cat", 0xF08C28, "cat kitten chat chaton miaou"},
        {"dog", 0x8B5A2B, "dog puppy chien chiot"},
        {"tree", 0x228B22, "tree forest nature green arbre foret vert"},
        {"night", 0x191970, "night moon star sleep nuit lune etoile dodo dormir"},
        {"snow", 0xF0F8FF, "snow winter cold neige hiver froid"},
    };

    final Map<String, byte[]> gifs = new LinkedHashMap<>();
    private final Map<String, List<String>> tags = new LinkedHashMap<>();

    Media() {
        for (Object[] g : GIFS) {
            gifs.put((String) g[0], solidGif((Integer) g[1]));
            tags.put((String) g[0], Store.words((String) g[2]));
        }
    }

    /** The GIF whose name or tag words meet a word of the search; else a pick that depends only on the search text. */
    String pick(String search) {
        // The same search always gives the same GIF here, unlike Giphy's random call, which can
        // return a different GIF on each request.
        List<String> words = Store.words(search);
        for (String w : words) {
            for (Map.Entry<String, List<String>> e : tags.entrySet()) {
                if (e.getKey().equals(w) || e.getValue().contains(w)) return e.getKey();
            }
        }
        List<String> names = new ArrayList<>(gifs.keySet());
        return names.get(Math.floorMod(String.join(" ", words).hashCode(), names.size()));
    }

    private static byte[] solidGif(int rgb) {
        byte[] r = {(byte) (rgb >> 16), 0}, g = {(byte) (rgb >> 8), 0}, b = {(byte) rgb, 0};
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, "gif", out)) throw new IOException("no GIF writer");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
