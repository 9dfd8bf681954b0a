package ch.so.agi.gretl.runtime.groovy.fragment;

import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Validated description of a compiled script bundle. */
public record CompiledScriptBundle(
        boolean projectMode, String settingsId, String sha256,
        List<FragmentGraphResolver.Entry> entries, List<Source> sources,
        List<FragmentGraphResolver.Edge> edges) {

    public record Source(String sourceId, String className, String virtualName, String role) { }

    public CompiledScriptBundle {
        entries = List.copyOf(entries); sources = List.copyOf(sources); edges = List.copyOf(edges);
        // Only a script or project that applies a fragment becomes a bundle; a plain one loads
        // without (ScriptBundleSources returns null; loadCompiled and loadCompiledProject take its
        // classes). So a bundle has at least one edge.
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}") || entries.isEmpty()
                || sources.size() > 1024 || edges.isEmpty()) invalid();
        if (projectMode) { if (!"settings.gretl".equals(settingsId)) invalid(); }
        else if (settingsId != null || entries.size() != 1 || !entries.getFirst().scopeId().isEmpty()) invalid();
        HashSet<String> ids = new HashSet<>(); HashSet<String> classes = new HashSet<>();
        HashSet<String> roots = new HashSet<>(); HashSet<String> scopes = new HashSet<>();
        for (FragmentGraphResolver.Entry entry : entries) {
            path(entry.sourceId());
            if (!roots.add(entry.sourceId()) || !scopes.add(entry.scopeId())) invalid();
            if (projectMode && !ProjectPath.parseQualified(entry.scopeId()).canonical().equals(entry.scopeId())) invalid();
        }
        for (Source source : sources) {
            path(source.sourceId());
            if (!ids.add(source.sourceId()) || !classes.add(source.className())
                    || !source.virtualName().equals(ScriptSourceNames.virtualGroovyName(source.sourceId()))
                    || !source.className().matches("(?:\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)*"
                        + Pattern.quote(source.virtualName().substring(0, source.virtualName().length() - 7)))
                    || !(roots.contains(source.sourceId()) ? "entry" : "fragment").equals(source.role())) invalid();
        }
        if (!ids.containsAll(roots) || ids.contains(settingsId)) invalid();
        HashSet<String> sites = new HashSet<>();
        for (FragmentGraphResolver.Edge edge : edges) {
            ApplyDirectiveReader.Directive d = edge.directive();
            if (!scopes.contains(edge.scopeId()) || !ids.contains(edge.sourceId()) || !ids.contains(edge.targetId())
                    || roots.contains(edge.targetId()) || !edge.sourceId().equals(d.sourceId())
                    || d.line() < 1 || d.column() < 1 || d.start() < 0 || d.end() <= d.start()
                    || d.literalStart() < d.start() || d.literalEnd() > d.end() || d.literalEnd() <= d.literalStart()
                    || !sites.add(edge.scopeId() + "\u0000" + d.siteId())) invalid();
            String target;
            try { target = FragmentSourceAccess.resolveLexically(edge.sourceId(), d.from(), Locale.ROOT); }
            catch (RuntimeException failure) { throw new IllegalArgumentException("Invalid compiled include path", failure); }
            if (!target.equals(edge.targetId())) invalid();
        }
        HashSet<String> reachable = new HashSet<>(); HashSet<FragmentGraphResolver.Edge> used = new HashSet<>();
        for (FragmentGraphResolver.Entry entry : entries) visit(entry.scopeId(), entry.sourceId(), edges, new HashSet<>(), reachable, used, 0);
        if (!reachable.equals(ids) || used.size() != edges.size()) invalid();
    }

    private static void visit(String scope, String source, List<FragmentGraphResolver.Edge> edges,
                              Set<String> seen, Set<String> all, Set<FragmentGraphResolver.Edge> used,
                              int depth) {
        if (depth >= FragmentGraphResolver.MAX_DEPTH || !seen.add(source)) invalid();
        all.add(source); int previous = -1;
        for (FragmentGraphResolver.Edge edge : edges) if (edge.scopeId().equals(scope) && edge.sourceId().equals(source)) {
            if (edge.directive().start() <= previous) invalid(); previous = edge.directive().start();
            used.add(edge); visit(scope, edge.targetId(), edges, seen, all, used, depth + 1);
        }
    }

    public String virtualName(String id) { return ScriptSourceNames.virtualGroovyName(id); }

    public List<FragmentGraphResolver.Edge> edgesFrom(String scope, String source) {
        return edges.stream().filter(e -> e.scopeId().equals(scope) && e.sourceId().equals(source)).toList();
    }

    public static CompiledScriptBundle from(FragmentGraphResolver.Bundle bundle,
                                            Map<String, String> classes) {
        Set<String> roots = new HashSet<>(); bundle.entries().forEach(e -> roots.add(e.sourceId()));
        return new CompiledScriptBundle(bundle.projectMode(), bundle.settingsId(), bundle.sha256(),
                bundle.entries(), bundle.sources().keySet().stream().filter(id -> !id.equals(bundle.settingsId()))
                .map(id -> new Source(id, Objects.requireNonNull(classes.get(id)),
                        bundle.virtualName(id), roots.contains(id) ? "entry" : "fragment")).toList(),
                bundle.edges());
    }

    public Map<String, Object> toMetadata() {
        LinkedHashMap<String, Object> value = new LinkedHashMap<>(); value.put("version", 1);
        value.put("settingsId", settingsId); value.put("sha256", sha256);
        value.put("entries", entries.stream().map(e -> Map.of("scopeId", e.scopeId(), "sourceId", e.sourceId())).toList());
        value.put("sources", sources.stream().map(s -> Map.of("sourceId", s.sourceId(), "className", s.className(), "virtualName", s.virtualName(), "role", s.role())).toList());
        value.put("edges", edges.stream().map(e -> { ApplyDirectiveReader.Directive d = e.directive();
            LinkedHashMap<String, Object> m = new LinkedHashMap<>(); m.put("scopeId", e.scopeId()); m.put("sourceId", e.sourceId());
            m.put("targetId", e.targetId()); m.put("from", d.from()); m.put("start", d.start()); m.put("end", d.end());
            m.put("literalStart", d.literalStart()); m.put("literalEnd", d.literalEnd()); m.put("line", d.line()); m.put("column", d.column()); return m; }).toList());
        return value;
    }

    public static CompiledScriptBundle parse(Object raw, boolean project) {
        Map<?, ?> m = object(raw, Set.of("version", "settingsId", "sha256", "entries", "sources", "edges"));
        if (number(m, "version") != 1) invalid();
        String settings = m.get("settingsId") == null ? null : string(m, "settingsId");
        ArrayList<FragmentGraphResolver.Entry> entries = new ArrayList<>();
        for (Object item : list(m, "entries")) {
            Map<?, ?> e = object(item, Set.of("scopeId", "sourceId"));
            entries.add(new FragmentGraphResolver.Entry(string(e, "scopeId"), string(e, "sourceId")));
        }
        ArrayList<Source> sources = new ArrayList<>();
        for (Object item : list(m, "sources")) {
            Map<?, ?> s = object(item, Set.of("sourceId", "className", "virtualName", "role"));
            sources.add(new Source(string(s, "sourceId"), string(s, "className"), string(s, "virtualName"), string(s, "role")));
        }
        ArrayList<FragmentGraphResolver.Edge> edges = new ArrayList<>();
        for (Object item : list(m, "edges")) {
            Map<?, ?> e = object(item, Set.of("scopeId", "sourceId", "targetId", "from", "start", "end", "literalStart", "literalEnd", "line", "column"));
            String id = string(e, "sourceId");
            ApplyDirectiveReader.Directive d = new ApplyDirectiveReader.Directive(id, string(e, "from"), number(e, "start"),
                    number(e, "end"), number(e, "literalStart"), number(e, "literalEnd"), number(e, "line"), number(e, "column"));
            edges.add(new FragmentGraphResolver.Edge(string(e, "scopeId"), id, d, string(e, "targetId")));
        }
        return new CompiledScriptBundle(project, settings, string(m, "sha256"), entries, sources, edges);
    }

    private static Map<?, ?> object(Object value, Set<String> fields) {
        if (value instanceof Map<?, ?> m && m.keySet().equals(fields)) return m;
        throw new IllegalArgumentException("Invalid script bundle fields");
    }
    private static List<?> list(Map<?, ?> m, String key) {
        if (m.get(key) instanceof List<?> l && l.size() <= 1_048_576) return l;
        throw new IllegalArgumentException("Invalid script bundle list");
    }
    private static String string(Map<?, ?> m, String key) {
        if (m.get(key) instanceof String s) return s;
        throw new IllegalArgumentException("Invalid script bundle string");
    }
    private static int number(Map<?, ?> m, String key) {
        if (m.get(key) instanceof Number n && n.doubleValue() == n.intValue()) return n.intValue();
        throw new IllegalArgumentException("Invalid script bundle integer");
    }
    public static void path(String id) {
        if (id == null || id.isBlank() || id.contains("\\") || id.contains(":")
                || id.chars().anyMatch(Character::isISOControl)) invalid();
        Path p = Path.of(id);
        if (p.isAbsolute() || p.startsWith("..") || !p.normalize().toString().replace('\\', '/').equals(id)
                || Arrays.asList(id.split("/", -1)).contains("")) invalid();
        if (!id.endsWith(".groovy")) invalid();
    }
    private static void invalid() { throw new IllegalArgumentException("Invalid compiled script bundle"); }
}
