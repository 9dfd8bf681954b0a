package ch.so.agi.gretl.runtime.groovy.fragment;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Loest apply-Pfade auf und liest die Quelltexte der Fragmente. */
public final class FragmentSourceAccess {
    private FragmentSourceAccess() { }

    /**
     * Resolves {@code from} against the folder of {@code sourceId} without touching the file
     * system, e.g. "../c.groovy" from "lib/a.groovy" gives "c.groovy". Empty segments (an absolute
     * or doubled slash), a step above the root and an id that CompiledScriptBundle.path rejects
     * fail with APPLY_PATH_INVALID.
     */
    public static String resolveLexically(String sourceId, String from, Locale locale) {
        ArrayList<String> parts = new ArrayList<>(Arrays.asList(sourceId.split("/", -1)));
        parts.removeLast();
        boolean valid = from != null && !from.isEmpty();
        for (String part : valid ? from.split("/", -1) : new String[0]) {
            if (part.isEmpty() || part.equals("..") && parts.isEmpty()) { valid = false; break; }
            if (part.equals("..")) parts.removeLast(); else if (!part.equals(".")) parts.add(part);
        }
        String id = String.join("/", parts);
        try {
            if (valid) { CompiledScriptBundle.path(id); return id; }
        } catch (IllegalArgumentException invalid) { /* reported below */ }
        throw new GroovyDslException("APPLY_PATH_INVALID",
                Messages.format(locale, "apply.APPLY_PATH_INVALID", sourceId, from));
    }

    public static FragmentSource read(Path root, String sourceId, Locale locale) throws IOException {
        Path file = root.resolve(sourceId);
        try {
            return new FragmentSource(sourceId, Files.readString(file, StandardCharsets.UTF_8));
        } catch (NoSuchFileException missing) {
            throw new GroovyDslException("APPLY_NOT_FOUND", Messages.format(locale, "apply.APPLY_NOT_FOUND", sourceId),
                    null, null, new SourceLocation(file.toString(), 0, 0), List.of(), missing);
        }
    }
}
