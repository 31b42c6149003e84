/*
 * Builds extension definitions from the ext layer's extension elements, reading layers.xml again
 * on every call.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The extensions of the "ext" layer in layers.xml, read afresh on each call.
 */
public class SolutionExtensionDefinitionManager {

    public List<SolutionExtensionDefinition> getSolutionExtensions() {
        // With no ext layer or no extension elements, the list is empty.
        return ObjectContainer.getInstance(LayerDefinationManager.class).getLayerElements("ext", "extension").stream()
                .map(SolutionExtensionDefinition::new).collect(Collectors.toList());
    }

    public boolean solutionExtensionExists(String solutionName) {
        // Compares the name of each extension's resolved solution definition with solutionName.
        return getSolutionExtensions().stream()
                .anyMatch(extension -> extension.getSolutionDefinition().getSolutionName().equals(solutionName));
    }
}
