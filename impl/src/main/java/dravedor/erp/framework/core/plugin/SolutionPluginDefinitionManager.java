/*
 * Builds plug-in definitions from the plg layer's plugin elements, reading layers.xml again on
 * every call, and looks plug-ins up by name.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The plug-ins of the "plg" layer in layers.xml, read afresh on each call.
 */
public class SolutionPluginDefinitionManager {

    public List<SolutionPluginDefinition> getSolutionPlugins() {
        // With no plg layer or no plugin elements, the list is empty.
        return ObjectContainer.getInstance(LayerDefinationManager.class).getLayerElements("plg", "plugin").stream()
                .map(SolutionPluginDefinition::new).collect(Collectors.toList());
    }

    public boolean solutionPluginExists(String solutionPluginName) {
        return getSolutionPlugin(solutionPluginName) != null;
    }

    public SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
        // Matches by plug-in name only; if two solutions have plug-ins of the same name, the first
        // in layers.xml is returned, and null when none match.
        return getSolutionPlugins().stream().filter(plugin -> plugin.getName().equals(solutionPluginName)).findFirst()
                .orElse(null);
    }
}
