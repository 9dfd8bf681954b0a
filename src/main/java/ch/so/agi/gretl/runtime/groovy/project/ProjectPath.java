/*
 * Holds a subproject path as a list of names, with no segments for the root ":" and two for
 * ":a:b". The constructor checks every segment against NAME, so each instance holds only valid
 * names.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Pfad eines Teilprojekts, etwa ":" fuer die Wurzel oder ":a:b". */
public record ProjectPath(List<String> segments) {
    /**
     * A name starts with a letter or underscore, followed by letters, digits, underscores or
     * hyphens.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_-]*");

    public ProjectPath {
        segments = List.copyOf(segments);
        segments.forEach(ProjectPath::requireName);
    }

    public static ProjectPath parseQualified(String value){
        if(value == null || !value.startsWith(":")) throw new IllegalArgumentException("Project path must start with ':': " + value);
        // The split limit of -1 keeps empty segments, so ":a::b" or ":a:" yields an empty name
        // that the constructor rejects.
        return new ProjectPath(value.equals(":") ? List.of() : Arrays.asList(value.substring(1).split(":", -1)));
    }

    public String canonical(){ return ":" + String.join(":", segments); }

    public String qualifyLocal(String name){
        requireName(name);
        // The root case avoids a doubled colon: name "load" gives ":load" at the root and
        // ":a:load" under ":a".
        return segments.isEmpty() ? ":" + name : canonical() + ":" + name;
    }

    /** A reference starting with ':' is absolute and needs at least one name; any other is local to this path. */
    public String resolveReference(String ref){
        if(ref == null || !ref.startsWith(":")) return qualifyLocal(ref);
        ProjectPath absolute = parseQualified(ref);
        // A bare ":" parses to the root path, which names no task.
        if(absolute.segments.isEmpty()) throw new IllegalArgumentException("Reference names no task: " + ref);
        return absolute.canonical();
    }

    /**
     * The root gives the empty path, which resolves against a directory to that directory itself.
     */
    public Path relativeDirectory(){ return Path.of("", segments.toArray(String[]::new)); }

    @Override
    public String toString(){ return canonical(); }

    private static void requireName(String name){
        if(name == null || !NAME.matcher(name).matches()) throw new IllegalArgumentException("Invalid name: " + name);
    }
}
