/*
 * Finds apply directives in Groovy source by parsing the text to an AST, lexing it separately into
 * tokens with character offsets, and handing both to ApplyAstInspector. The inspector's directives
 * and problems are copied into this class's own records, so callers depend only on these types.
 * Syntax errors and overly deep input are not thrown. Each becomes a single APPLY_SYNTAX or
 * APPLY_LIMIT problem, and Result.requireValid turns the first problem into a GroovyDslException.
 */
package ch.so.agi.gretl.runtime.groovy.fragment;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.CompilerSettings;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;
import ch.so.agi.gretl.syntax.ApplyAstInspector;

import groovy.lang.GroovyClassLoader;

import groovyjarjarantlr4.v4.runtime.CharStreams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.groovy.parser.antlr4.GroovyLangLexer;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;

/** Reads {@code apply("...")} directives from Groovy script source. */
public final class ApplyDirectiveReader {

    /**
     * siteId joins the source id and the start offset. For example, a directive in a.groovy
     * starting at 42 gives a.groovy@42.
     */
    public record Directive(String sourceId, String from, int start, int end,
                            int literalStart, int literalEnd, int line, int column) {
        public String siteId() { return sourceId + "@" + start; }
    }

    public record Problem(String code, String sourceId, int line, int column) { }

    /** Complete reader output. {@code applySeen} distinguishes no directive from an invalid directive. */
    public record Result(List<Directive> directives, List<Problem> problems, boolean applySeen) {
        /**
         * Without an explicit flag, applySeen is true only when at least one directive was found.
         */
        public Result(List<Directive> directives, List<Problem> problems) {
            this(directives, problems, !directives.isEmpty());
        }

        /**
         * Copies both lists, so later changes to the caller's lists do not reach the result.
         */
        public Result {
            directives = List.copyOf(directives); problems = List.copyOf(problems);
        }

        /**
         * Uses the source locale for the message text.
         */
        public List<Directive> requireValid() { return requireValid(Messages.sourceLocale()); }
        public List<Directive> requireValid(Locale locale) {
            // Only the first problem is reported. Its code also selects the message key, e.g.
            // APPLY_SYNTAX reads apply.APPLY_SYNTAX.
            if (!problems.isEmpty()) {
                Problem p = problems.getFirst();
                throw new GroovyDslException(p.code(),
                        Messages.format(locale, "apply." + p.code(), new Object[]{p.sourceId()}), null, null,
                        new SourceLocation(p.sourceId(), p.line(), p.column()), List.of(), null);
            }
            return directives;
        }
    }

    public Result read(String sourceId, String text) {
        return read(sourceId, text, false);
    }

    /**
     * The fragment flag is passed unchanged to the inspector.
     */
    public Result read(String sourceId, String text, boolean fragment) {
        Objects.requireNonNull(sourceId); Objects.requireNonNull(text);
        CompilerConfiguration config = CompilerSettings.create();
        config.setScriptBaseClass(null);
        ArrayList<Directive> directives = new ArrayList<>();
        ArrayList<Problem> problems = new ArrayList<>();
        SourceUnit unit = null; boolean applySeen = false;
        try (GroovyClassLoader loader = new GroovyClassLoader(getClass().getClassLoader(), config)) {
            unit = new SourceUnit(ScriptSourceNames.virtualGroovyName(sourceId), text, config, loader,
                    new ErrorCollector(config));
            // Runs only the parsing and AST conversion phases, with no class generation. Errors
            // here surface as CompilationFailedException.
            unit.parse(); unit.completePhase(); unit.nextPhase(); unit.convert();
            ModuleNode module = unit.getAST();
            // The lexer reports indices in code points, and offsetByCodePoints converts them to
            // char offsets. For example, a token following one emoji starts at code point 1 but at
            // char 2.
            List<ApplyAstInspector.LiteralToken> tokens = new GroovyLangLexer(CharStreams.fromString(text))
                    .getAllTokens().stream().map(t -> new ApplyAstInspector.LiteralToken(
                            text.offsetByCodePoints(0, t.getStartIndex()),
                            text.offsetByCodePoints(0, t.getStopIndex() + 1), t.getText(),
                            t.getType() == GroovyLangLexer.StringLiteral)).toList();
            ApplyAstInspector.Result result = new ApplyAstInspector().inspect(
                    sourceId, text, module, tokens, fragment, () -> { });
            directives.addAll(result.directives().stream().map(d -> new Directive(
                    d.sourceId(), d.from(), d.start(), d.end(), d.literalStart(), d.literalEnd(),
                    d.line(), d.column())).toList());
            problems.addAll(result.problems().stream().map(p -> new Problem(
                    p.code(), p.sourceId(), p.line(), p.column())).toList());
            applySeen = result.applySeen();
        } catch (CompilationFailedException failure) {
            // Position of the first syntax error, or 0,0 when none is found; negative positions
            // are clamped to 0.
            int line = 0, column = 0;
            if (unit != null && unit.getErrorCollector().getErrors() != null) {
                for (Object item : unit.getErrorCollector().getErrors()) {
                    if (item instanceof SyntaxErrorMessage syntax) {
                        line = Math.max(0, syntax.getCause().getStartLine());
                        column = Math.max(0, syntax.getCause().getStartColumn()); break;
                    }
                }
            }
            problems.add(new Problem("APPLY_SYNTAX", sourceId, line, column));
        } catch (StackOverflowError failure) {
            problems.add(new Problem("APPLY_LIMIT", sourceId, 0, 0));
        } catch (IOException failure) { throw new IllegalStateException(failure); }
        // After a failure, applySeen stays false even if the text contains apply calls.
        return new Result(directives, problems, applySeen);
    }
}
