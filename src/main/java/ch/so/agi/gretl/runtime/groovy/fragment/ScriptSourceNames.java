package ch.so.agi.gretl.runtime.groovy.fragment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Bildet aus Quell-IDs eindeutige Quellnamen, deren Klassennamen gueltige Bezeichner sind. */
public final class ScriptSourceNames {
    private ScriptSourceNames() { }

    /** E.g. "sub/x.groovy" becomes "sub_x_" plus 16 hex digits of the id's SHA-256 plus ".groovy". */
    public static String virtualGroovyName(String sourceId) {
        String base = sourceId.endsWith(".groovy") ? sourceId.substring(0, sourceId.length() - 7) : sourceId;
        StringBuilder name = new StringBuilder(!base.isEmpty() && base.charAt(0) >= '0' && base.charAt(0) <= '9' ? "_" : "");
        base.chars().forEach(c -> name.append(c < 128 && Character.isLetterOrDigit(c) ? (char) c : '_'));
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(sourceId.getBytes(StandardCharsets.UTF_8));
            return name + "_" + HexFormat.of().formatHex(hash, 0, 8) + ".groovy";
        } catch (NoSuchAlgorithmException missing) { throw new IllegalStateException(missing); }
    }
}
