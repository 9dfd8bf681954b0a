/*
 * Reads the settings.gretl file in a project root into an immutable record: the subprojects with
 * their job.groovy script paths, the default targets in declared order, and where each default
 * target was first written. Each line that is not blank or a comment must match STATEMENT as a
 * whole. The quoted values are then found one by one with LITERAL_PATTERN, so each value gets its
 * own column. A malformed line or an invalid project path fails with a ProjectException that
 * points to the line and column in settings.gretl.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Projekt aus settings.gretl: seine Teilprojekte und Standardziele. */
public record GretlProject(Path root, List<Entry> entries, List<String> defaultTargets,
                           Map<String, SourceLocation> defaultTargetSources) {
    /**
     * Group 1 holds the body of a single-quoted value and group 2 the body of a double-quoted one;
     * neither body may contain its own quote character.
     */
    private static final String LITERAL = "'([^']*)'|\"([^\"]*)\"";
    private static final Pattern LITERAL_PATTERN = Pattern.compile(LITERAL);
    /**
     * A full line is a keyword, one quoted value, then any number of further values separated by
     * commas, with whitespace allowed around them; group 1 is the keyword.
     */
    private static final Pattern STATEMENT = Pattern.compile(
            "\\s*(include|defaultTargets)\\s+(?:" + LITERAL + ")(?:\\s*,\\s*(?:" + LITERAL + "))*\\s*");

    /** Teilprojekt mit seinem Script. */
    public record Entry(ProjectPath projectPath, Path scriptFile) { }

    /**
     * The copies make the record immutable; List.copyOf and Map.copyOf reject null elements, keys
     * and values.
     */
    public GretlProject {
        entries = List.copyOf(entries);
        defaultTargets = List.copyOf(defaultTargets);
        defaultTargetSources = Map.copyOf(defaultTargetSources);
    }

    /**
     * Reads settings.gretl in the root. Each line is blank, a // comment, or a statement
     * {@code include ':', ':sub'} or {@code defaultTargets ':sub:load'} with quoted values.
     */
    public static GretlProject read(Path root, Locale locale) throws IOException {
        // Normalizing first makes the stored root and every derived script path absolute.
        Path base = root.toAbsolutePath().normalize();
        Path settings = base.resolve("settings.gretl");
        List<String> lines = Files.readAllLines(settings, StandardCharsets.UTF_8);
        List<Entry> entries = new ArrayList<>();
        List<String> targets = new ArrayList<>();
        Map<String, SourceLocation> targetSources = new LinkedHashMap<>();
        for(int index = 0; index < lines.size(); index++){
            String line = lines.get(index);
            String text = line.strip();
            // Since matches() must cover the whole line, a comment after a statement on the same
            // line is rejected.
            if(text.isEmpty() || text.startsWith("//")) continue;
            Matcher statement = STATEMENT.matcher(line);
            if(!statement.matches()){
                // The column is 1-based and points at the first non-blank character, e.g. "
                // inclde ':'" is reported at column 3.
                throw new ProjectException("PROJECT_SETTINGS_INVALID",
                        Messages.format(locale, "project.settingsInvalid", text),
                        new SourceLocation(settings.toString(), index + 1, line.indexOf(text) + 1), null);
            }
            boolean include = statement.group(1).equals("include");
            // The region starts after the keyword, and STATEMENT has already checked the rest of
            // the line, so each find returns one of the statement's values in order.
            Matcher literal = LITERAL_PATTERN.matcher(line).region(statement.end(1), line.length());
            while(literal.find()){
                String value = literal.group(1) != null ? literal.group(1) : literal.group(2);
                // literal.start() is an index into the whole line, so the column is the 1-based
                // position of the opening quote.
                SourceLocation source = new SourceLocation(settings.toString(), index + 1, literal.start() + 1);
                if(!include){
                    targets.add(value);
                    // A repeated target stays in the list twice, but only its first location is
                    // kept.
                    targetSources.putIfAbsent(value, source);
                    continue;
                }
                try{
                    // E.g. ":a:b" maps to root/a/b/job.groovy, while ":" has no segments and maps
                    // to root/job.groovy.
                    ProjectPath path = ProjectPath.parseQualified(value);
                    entries.add(new Entry(path, base.resolve(path.relativeDirectory()).resolve("job.groovy")));
                } catch(IllegalArgumentException invalid){
                    throw new ProjectException("PROJECT_NAME_INVALID",
                            Messages.format(locale, "project.pathInvalid", value), source, invalid);
                }
            }
        }
        return new GretlProject(base, entries, targets, targetSources);
    }
}
