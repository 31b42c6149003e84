package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The solutions of the "app" layer in layers.xml, read afresh on each call.
 */
public class SolutionDefinitionManager {

    public List<SolutionDefinition> getSolutions() {
        return ObjectContainer.getInstance(LayerDefinationManager.class).getLayerElements("app", "solution").stream()
                .map(SolutionDefinition::new).collect(Collectors.toList());
    }

    public SolutionDefinition getSolution(String solutionName) {
        return getSolutions().stream().filter(solution -> solution.getSolutionName().equals(solutionName)).findFirst()
                .orElse(null);
    }
}
