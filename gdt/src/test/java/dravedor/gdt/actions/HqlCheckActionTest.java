/*
 * Runs HqlCheckAction against dynamic proxies instead of a workspace. The unit proxy answers
 * getSource and getResource from a map. The resource proxy records each deleteMarkers call and
 * clears its marker list, and treats any other call as createMarker, returning a marker proxy that
 * copies setAttributes arrays into a map. The check runs twice on the same source to show that the
 * second run replaces the first run's markers instead of adding to them.
 */
package dravedor.gdt.actions;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.gdt.util.Dravedor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.junit.jupiter.api.Test;

class HqlCheckActionTest {

    /**
     * Three calls: valid HQL, a query cut off after where, and createNativeQuery, which is not
     * checked because its name differs.
     */
    static final String SOURCE = "class Dao { void find(Session s) {\n"
            + "  s.createQuery(\"from Order o where o.qty > 1\");\n"
            + "  s.createQuery(\"from Order o where\");\n"
            + "  s.createNativeQuery(\"not hql at all\");\n"
            + "} }";

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // Every method returns the map's value for its name, or null otherwise; a method with a
        // primitive return type would fail on that null, so only object-returning methods may be
        // called.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (self, method, args) -> answers.get(method.getName()));
    }

    @Test
    void marksTheBadQueryAndNotTheGoodOne() throws Exception {
        List<Map<String, Object>> markers = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        // Any call other than deleteMarkers is taken as createMarker(type), so args[0] is the
        // marker type.
        IResource resource = (IResource) Proxy.newProxyInstance(IResource.class.getClassLoader(), new Class<?>[] { IResource.class },
                (self, method, args) -> {
                    if (method.getName().equals("deleteMarkers")) {
                        deleted.add((String) args[0]);
                        // Clearing here stands for the workspace deleting the markers, which lets
                        // the second run's results replace the first's.
                        markers.clear();
                        return null;
                    }
                    Map<String, Object> attributes = new HashMap<>(Map.of("type", args[0]));
                    markers.add(attributes);
                    // Any call on the marker is taken as setAttributes(String[] names, Object[]
                    // values) and copied pairwise.
                    return (IMarker) Proxy.newProxyInstance(IMarker.class.getClassLoader(), new Class<?>[] { IMarker.class },
                            (marker, setter, values) -> {
                                String[] names = (String[]) values[0];
                                for (int i = 0; i < names.length; i++) {
                                    attributes.put(names[i], ((Object[]) values[1])[i]);
                                }
                                return null;
                            });
                });
        ICompilationUnit unit = proxy(ICompilationUnit.class, Map.of("getSource", SOURCE, "getResource", resource));

        HqlCheckAction.compilationUnitSyntaxCheck(unit);
        // If the check did not delete before marking, two markers would remain and the size
        // assertion would fail.
        HqlCheckAction.compilationUnitSyntaxCheck(unit);

        assertEquals(Arrays.asList(Dravedor.HQL_MARKER_ID, Dravedor.HQL_MARKER_ID), deleted);
        // Only the query cut off after where fails to parse, so one marker is left.
        assertEquals(1, markers.size());
        Map<String, Object> marker = markers.get(0);
        assertEquals("dravedor.gdt.hqlproblem", marker.get("type"));
        assertEquals(IMarker.SEVERITY_ERROR, marker.get(IMarker.SEVERITY));
        // The marker starts at the literal's opening quote, because a StringLiteral's range
        // includes its quotes.
        assertEquals(SOURCE.indexOf("\"from Order o where\""), marker.get(IMarker.CHAR_START));
        // The end is one past the closing quote: the quote found before ");\n  s.createNative",
        // plus one.
        assertEquals(SOURCE.indexOf("\");\n  s.createNative") + 1, marker.get(IMarker.CHAR_END));
    }
}
