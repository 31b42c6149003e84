/*
 * Finds each method call named createQuery whose first argument is a string literal, parses that
 * literal's value with Hibernate's HQL grammar, and puts an error marker over the literal when
 * parsing fails. Markers of this plug-in's HQL type are deleted first, so each run replaces the
 * previous run's markers instead of adding to them. Calls are matched by name alone, because the
 * AST is built from source text without bindings, so any receiver type counts. A query built by
 * concatenation, a constant or a variable is skipped, since only a StringLiteral argument is
 * collected.
 */
package dravedor.gdt.actions;

import dravedor.gdt.util.Dravedor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.hibernate.grammars.hql.HqlLexer;
import org.hibernate.grammars.hql.HqlParser;

/**
 * Checks the HQL syntax of the string literals passed first to createQuery calls.
 */
public class HqlCheckAction {

    /**
     * Replaces the unit's HQL markers with an error marker on each literal whose HQL does not parse.
     */
    public static void compilationUnitSyntaxCheck(ICompilationUnit unit) throws CoreException {
        IResource resource = unit.getResource();
        // includeSubtypes is false, so only markers of exactly this type are removed, across the
        // whole resource.
        resource.deleteMarkers(Dravedor.HQL_MARKER_ID, false, IResource.DEPTH_INFINITE);

        // The latest language level keeps newer syntax in the unit from breaking the parse and
        // hiding calls from the visitor.
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        // Parses the unit's current buffer, so marker offsets match what the editor shows even
        // before a save.
        parser.setSource(unit.getSource().toCharArray());
        List<StringLiteral> queries = new ArrayList<>();
        parser.createAST(null).accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                if ("createQuery".equals(node.getName().getIdentifier()) && !node.arguments().isEmpty()
                        && node.arguments().get(0) instanceof StringLiteral) {
                    queries.add((StringLiteral) node.arguments().get(0));
                }
                // Returning true keeps visiting children, so a createQuery call nested in another
                // call's arguments or in a lambda is still found.
                return true;
            }
        });

        for (StringLiteral query : queries) {
            // getLiteralValue undoes Java escapes, so the grammar sees the query text rather than
            // its source spelling.
            String error = syntaxError(query.getLiteralValue());
            if (error != null) {
                // The range covers the literal including both quotes: start is its opening quote
                // and end is one past its closing quote.
                resource.createMarker(Dravedor.HQL_MARKER_ID).setAttributes(
                        new String[] { IMarker.SEVERITY, IMarker.MESSAGE, IMarker.CHAR_START, IMarker.CHAR_END },
                        new Object[] { IMarker.SEVERITY_ERROR, "HQL语法错误：" + error, query.getStartPosition(),
                                query.getStartPosition() + query.getLength() });
            }
        }
    }

    /**
     * The first syntax error that Hibernate's HQL grammar reports, or null.
     */
    private static String syntaxError(String hql) {
        List<String> errors = new ArrayList<>();
        // One listener serves lexer and parser, so token errors and grammar errors land in the
        // same list, in the order they are reported.
        BaseErrorListener listener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int position,
                    String message, RecognitionException e) {
                errors.add(message);
            }
        };
        HqlLexer lexer = new HqlLexer(CharStreams.fromString(hql));
        // Dropping the default console listeners makes the list the only place errors go.
        lexer.removeErrorListeners();
        lexer.addErrorListener(listener);
        HqlParser parser = new HqlParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        // statement is the grammar's entry rule; errors are collected during this call, not
        // thrown.
        parser.statement();
        // Only the first message is shown; for "from Order o where" the parser reports a problem
        // at the missing condition.
        return errors.isEmpty() ? null : errors.get(0);
    }
}
