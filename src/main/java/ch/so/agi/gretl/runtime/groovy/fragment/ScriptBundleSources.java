package ch.so.agi.gretl.runtime.groovy.fragment;

import ch.so.agi.gretl.runtime.groovy.project.GretlProject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/** Sammelt die Quelltexte eines Scripts oder Projekts, das Fragmente mit apply anwendet. */
public final class ScriptBundleSources {
    private ScriptBundleSources() { }

    public record Snapshot(Path root, FragmentGraphResolver.Bundle bundle) { }

    /** Null when the script has no apply call; its folder is the root. */
    public static Snapshot single(Path script, Locale locale) throws IOException {
        Path file = script.toAbsolutePath().normalize();
        return snapshot(file.getParent(), List.of(new FragmentGraphResolver.Entry("", file.getFileName().toString())),
                false, locale);
    }

    /** Null when no project script has an apply call. */
    public static Snapshot project(GretlProject project, Locale locale) throws IOException {
        Path root = project.root();
        return snapshot(root, project.entries().stream().map(entry -> new FragmentGraphResolver.Entry(
                entry.projectPath().canonical(), root.relativize(entry.scriptFile()).toString().replace('\\', '/')))
                .toList(), true, locale);
    }

    private static Snapshot snapshot(Path root, List<FragmentGraphResolver.Entry> entries, boolean projectMode,
                                     Locale locale) throws IOException {
        FragmentGraphResolver.Bundle bundle = FragmentGraphResolver.resolve(root, entries, projectMode, locale);
        return bundle == null ? null : new Snapshot(root, bundle);
    }
}
