/*
 * Reads the entry scripts, collects their apply directives, and walks them depth first from each
 * entry. The result is a `Bundle`: the entries, every source text by id, the edges in walk order,
 * and a SHA-256 over all sources. At a directive's location it rejects an entry used as a
 * fragment, a cycle, a target applied twice under one entry, and nesting that reaches `MAX_DEPTH`.
 * In project mode the settings file is added as the last source. `FragmentLoadSession` later
 * consumes the edges in the same order.
 */
package ch.so.agi.gretl.runtime.groovy.fragment;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Folgt den apply-Direktiven der Haupt-Scripts und bildet daraus ein Quelltext-Buendel. */
public final class FragmentGraphResolver {
    private static final String SETTINGS_ID = "settings.gretl";
    /**
     * The check is `depth + 1 >= MAX_DEPTH`; entries are at depth 0, so the deepest fragment
     * accepted is at depth 63.
     */
    static final int MAX_DEPTH = 64;

    public record Entry(String scopeId, String sourceId) { }

    public record Edge(String scopeId, String sourceId, ApplyDirectiveReader.Directive directive, String targetId) { }

    /** sources keeps its order: entries, then fragments as found, then the settings in project mode. */
    public record Bundle(boolean projectMode, String settingsId, String sha256, List<Entry> entries,
                         Map<String, FragmentSource> sources, List<Edge> edges) {
        public Bundle {
            entries = List.copyOf(entries); edges = List.copyOf(edges);
            // Copied into a `LinkedHashMap` to keep the order, then wrapped so it cannot be
            // changed.
            sources = Collections.unmodifiableMap(new LinkedHashMap<>(sources));
        }

        public String virtualName(String id) { return ScriptSourceNames.virtualGroovyName(id); }
    }

    private final Path root;
    private final Locale locale;
    /**
     * Source ids of the entries, which may never be applied as fragments.
     */
    private final Set<String> roots = new HashSet<>();
    private final Map<String, FragmentSource> sources = new LinkedHashMap<>();
    /**
     * Apply directives for each source id read so far, entries and fragments alike.
     */
    private final Map<String, List<ApplyDirectiveReader.Directive>> directives = new HashMap<>();
    private final List<Edge> edges = new ArrayList<>();

    private FragmentGraphResolver(Path root, Locale locale) { this.root = root; this.locale = locale; }

    /** Null when no entry calls apply; otherwise the bundle, or a GroovyDslException at the failing directive. */
    static Bundle resolve(Path root, List<Entry> entries, boolean projectMode, Locale locale) throws IOException {
        FragmentGraphResolver resolver = new FragmentGraphResolver(root, locale);
        ArrayList<ApplyDirectiveReader.Result> results = new ArrayList<>();
        for (Entry entry : entries) {
            String text = Files.readString(root.resolve(entry.sourceId()), StandardCharsets.UTF_8);
            resolver.sources.put(entry.sourceId(), new FragmentSource(entry.sourceId(), text));
            resolver.roots.add(entry.sourceId());
            results.add(new ApplyDirectiveReader().read(entry.sourceId(), text, false));
        }
        // Returns null before any entry id is checked, so a job without `apply` never reaches the
        // `CompiledScriptBundle.path` test.
        if (results.stream().noneMatch(ApplyDirectiveReader.Result::applySeen)) return null;
        for (int i = 0; i < entries.size(); i++) {
            String id = entries.get(i).sourceId();
            // Called only for its `IllegalArgumentException`; its result is not used.
            try { CompiledScriptBundle.path(id); }
            catch (IllegalArgumentException invalid) {
                throw new GroovyDslException("APPLY_ENTRY_INVALID", Messages.format(locale, "apply.APPLY_ENTRY_INVALID", id),
                        null, null, new SourceLocation(root.resolve(id).toString(), 0, 0), List.of(), null);
            }
            resolver.directives.put(id, results.get(i).requireValid(locale));
        }
        // Each entry's walk gets fresh `path` and `applied` sets. Two entries may therefore apply
        // the same fragment, but one entry cannot apply it twice.
        for (Entry entry : entries) resolver.visit(entry.scopeId(), entry.sourceId(), new HashSet<>(), new HashSet<>(), 0);
        String settingsId = projectMode ? SETTINGS_ID : null;
        // Read after the walk so that the settings file comes last in `sources`.
        if (projectMode) resolver.sources.put(settingsId, FragmentSourceAccess.read(root, settingsId, locale));
        return new Bundle(projectMode, settingsId, sha256(resolver.sources), entries, resolver.sources, resolver.edges);
    }

    /** Depth first, the edges of one source in directive order; path holds the sources being applied. */
    private void visit(String scope, String id, Set<String> path, Set<String> applied, int depth) throws IOException {
        path.add(id);
        for (ApplyDirectiveReader.Directive d : directives.get(id)) {
            SourceLocation at = new SourceLocation(root.resolve(id).toString(), d.line(), d.column());
            String target;
            try { target = FragmentSourceAccess.resolveLexically(id, d.from(), locale); }
            catch (GroovyDslException failure) { throw at(failure, at); }
            // The checks run in this order. When entry A applies fragment B and B applies A, the
            // result is `APPLY_ENTRY_AS_FRAGMENT`, not a cycle. When fragments B, C and B again
            // form a loop, the result is `APPLY_CYCLE`. A second apply of B under one entry gives
            // `APPLY_DUPLICATE`. `applied.add` runs only when the first two checks pass.
            String code = roots.contains(target) ? "APPLY_ENTRY_AS_FRAGMENT" : path.contains(target) ? "APPLY_CYCLE"
                    : !applied.add(target) ? "APPLY_DUPLICATE" : depth + 1 >= MAX_DEPTH ? "APPLY_DEPTH" : null;
            if (code != null) throw new GroovyDslException(code,
                    Messages.format(locale, "apply." + code, id, d.from()), null, null, at, List.of(), null);
            // Recorded before the recursion, so the edges are in preorder, the order the scripts
            // reach their apply calls during loading.
            edges.add(new Edge(scope, id, d, target));
            // A fragment applied under several entries is read and parsed once.
            if (!sources.containsKey(target)) {
                try { sources.put(target, FragmentSourceAccess.read(root, target, locale)); }
                catch (GroovyDslException missing) { throw at(missing, at); }
                directives.put(target, new ApplyDirectiveReader().read(target, sources.get(target).text(), true)
                        .requireValid(locale));
            }
            visit(scope, target, path, applied, depth + 1);
        }
        // Removed on the way back, so `path` holds only the chain being applied, while `applied`
        // keeps every target seen under this entry.
        path.remove(id);
    }

    /**
     * Moves a failure to the directive's location, keeping its code, message and cause but not its
     * task or field context.
     */
    private static GroovyDslException at(GroovyDslException failure, SourceLocation at) {
        return new GroovyDslException(failure.code(), failure.getMessage(), null, null, at, List.of(), failure.getCause());
    }

    /** Each id and text enters with its UTF-8 length in front, so no two source lists share an input. */
    private static String sha256(Map<String, FragmentSource> sources) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Id and then text, for each source in map order, each prefixed by a 4-byte big-endian
            // length. Reordering the sources therefore changes the hash.
            for (FragmentSource source : sources.values()) for (String part : List.of(source.sourceId(), source.text())) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array()); digest.update(bytes);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missing) { throw new IllegalStateException(missing); }
    }
}
