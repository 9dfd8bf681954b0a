/*
 * Classifies every apply call made on the script itself in a parsed Groovy module. It first
 * records where each line starts in the text and indexes the string-literal tokens by start
 * offset. It then walks all classes of the module with a visitor. An apply call that is itself a
 * top-level expression statement and has exactly the form apply from: '<literal>' becomes a
 * directive with UTF-16 offsets; every other such call becomes a problem. The checkpoint runs at
 * each visited block and method call, and directives come back in text order, problems by line
 * then column.
 */
package ch.so.agi.gretl.syntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.NamedArgumentListExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.control.SourceUnit;

/** Findet die apply-Direktiven und die ungueltigen apply-Aufrufe im AST eines Scripts. */
public final class ApplyAstInspector {

    /** A lexer token; offsets count UTF-16 units into the text, end exclusive. */
    public record LiteralToken(int start, int end, String text, boolean stringLiteral) { }

    /**
     * applySeen is true once any apply call on the script was visited, even if all of them became
     * problems; the compact constructor copies both lists, so later changes to the caller's lists
     * do not show.
     */
    public record Result(List<Directive> directives, List<Problem> problems, boolean applySeen) {
        /**
         * start and end bound the whole call and literalStart and literalEnd the quoted literal,
         * all as UTF-16 offsets into the text; from is the literal's string value without quotes.
         */
        public record Directive(String sourceId, String from, int start, int end,
                                int literalStart, int literalEnd, int line, int column) { }

        public record Problem(String code, String sourceId, int line, int column) { }

        public Result {
            directives = List.copyOf(directives); problems = List.copyOf(problems);
        }
    }

    /**
     * Every {@code apply} call on the script itself is either a directive (a top-level statement
     * {@code apply from: '<literal>'}) or a problem: APPLY_NOT_TOP_LEVEL anywhere else,
     * APPLY_INVALID_ARGUMENT for a top-level call of another form.
     */
    public Result inspect(String sourceId, String text, ModuleNode module, List<LiteralToken> tokens,
                          boolean fragment, Runnable checkpoint) {
        ArrayList<Integer> lines = new ArrayList<>(List.of(0));
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') lines.add(i + 1);
        // Keyed by start offset so a constant's AST position can be matched to the token it came
        // from; of two tokens with the same start the later one wins.
        Map<Integer, LiteralToken> strings = new HashMap<>();
        for (LiteralToken token : tokens) if (token.stringLiteral()) strings.put(token.start(), token);
        // Identity set: a call counts as top-level only if it is the very expression object of a
        // module statement, so an apply nested inside such a statement is not in it.
        Set<Expression> topLevel = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Statement statement : module.getStatementBlock().getStatements())
            if (statement instanceof ExpressionStatement s) topLevel.add(s.getExpression());
        ArrayList<Result.Directive> directives = new ArrayList<>();
        ArrayList<Result.Problem> problems = new ArrayList<>();
        // One-element array because the anonymous visitor cannot assign a captured local.
        boolean[] applySeen = { false };
        ClassCodeVisitorSupport visitor = new ClassCodeVisitorSupport() {
            @Override protected SourceUnit getSourceUnit() { return null; }

            // Runs the caller's checkpoint before descending into each block.
            @Override public void visitBlockStatement(BlockStatement block) {
                checkpoint.run(); super.visitBlockStatement(block);
            }

            @Override public void visitMethodCallExpression(MethodCallExpression call) {
                checkpoint.run();
                // Only calls on the script itself count, with an implicit receiver or an explicit
                // this; a call such as other.apply(...) is ignored.
                if ("apply".equals(call.getMethodAsString()) && (call.isImplicitThis()
                        || call.getObjectExpression() instanceof VariableExpression v && v.isThisExpression())) {
                    applySeen[0] = true;
                    // Only a top-level call can become a directive; a top-level call for which
                    // directive() returns null has the wrong argument form.
                    Result.Directive directive = topLevel.contains(call) ? directive(sourceId, text, lines, strings, call) : null;
                    // Positions are clamped to at least 0, so a call with no known position
                    // reports line and column 0.
                    if (directive != null) directives.add(directive);
                    else problems.add(new Result.Problem(topLevel.contains(call) ? "APPLY_INVALID_ARGUMENT" : "APPLY_NOT_TOP_LEVEL",
                            sourceId, Math.max(0, call.getLineNumber()), Math.max(0, call.getColumnNumber())));
                }
                // Also descends into receiver and arguments, so an apply inside a closure passed
                // to another call is still found and reported as not top-level.
                super.visitMethodCallExpression(call);
            }
        };
        // The script class runs the top-level statements and holds the script's methods.
        for (ClassNode type : module.getClasses()) visitor.visitClass(type);
        // The visit follows classes and methods rather than the text, so both lists are sorted
        // into text order here.
        directives.sort(Comparator.comparingInt(Result.Directive::start));
        problems.sort(Comparator.comparingInt(Result.Problem::line).thenComparingInt(Result.Problem::column));
        return new Result(directives, problems, applySeen[0]);
    }

    /**
     * Returns null for every form except an implicit-this call with the single named entry from:
     * '<literal>'; safe, spread-safe and generic calls are refused.
     */
    private static Result.Directive directive(String sourceId, String text, List<Integer> lines,
                                              Map<Integer, LiteralToken> strings, MethodCallExpression call) {
        // Only the named-argument form with the single entry from: '<literal>' qualifies.
        if (!call.isImplicitThis() || call.isSafe() || call.isSpreadSafe() || call.getGenericsTypes() != null
                || !(call.getArguments() instanceof TupleExpression arguments) || arguments.getExpressions().size() != 1
                || !(arguments.getExpression(0) instanceof NamedArgumentListExpression named)
                || named.getMapEntryExpressions().size() != 1) return null;
        MapEntryExpression entry = named.getMapEntryExpressions().getFirst();
        // The key must be the constant from and the value a String constant; a GString or a
        // variable fails here.
        if (!(entry.getKeyExpression() instanceof ConstantExpression key) || !"from".equals(key.getValue())
                || !(entry.getValueExpression() instanceof ConstantExpression value)
                || !(value.getValue() instanceof String from)) return null;
        // The constant must be a string literal token of its own, not e.g. a parenthesized one.
        LiteralToken literal = strings.get(offset(text, lines, value.getLineNumber(), value.getColumnNumber()));
        int start = offset(text, lines, call.getLineNumber(), call.getColumnNumber());
        int end = offset(text, lines, call.getLastLineNumber(), call.getLastColumnNumber());
        // The token found at the constant's start must also end where the constant ends, the call
        // must have a known start and must not end before the literal; for apply from: 'x' at the
        // start of the text, start is 0 and the literal spans 12 to 15.
        if (literal == null || literal.end() != offset(text, lines, value.getLastLineNumber(), value.getLastColumnNumber())
                || start < 0 || end < literal.end()) return null;
        return new Result.Directive(sourceId, from, start, end, literal.start(), literal.end(),
                call.getLineNumber(), call.getColumnNumber());
    }

    /** AST columns count code points; the result counts UTF-16 units, or -1 outside the text. */
    private static int offset(String text, List<Integer> lines, int line, int column) {
        // Lines and columns are 1-based; a line before the first or past the last gives -1.
        if (line < 1 || line > lines.size() || column < 1) return -1;
        try { return text.offsetByCodePoints(lines.get(line - 1), column - 1); }
        catch (IndexOutOfBoundsException outside) { return -1; }
    }
}
