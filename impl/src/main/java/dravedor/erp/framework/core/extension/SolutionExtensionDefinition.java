/*
 * Wraps one extension element of the ext layer, keeping its solution name and deployment mode. The
 * solution definition is looked up by that name on each call.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import org.dom4j.Element;

/**
 * An extension of the "ext" layer: &lt;extension solution=".." deploymentMode=".."/&gt; in
 * layers.xml, its entity files under ext/&lt;solution&gt;/model/got.
 */
public class SolutionExtensionDefinition {

    private String solutionName;

    private SolutionExtensionDeploymentMode deploymentMode;

    public SolutionExtensionDefinition(Element extensionElement) {
        this.solutionName = extensionElement.attributeValue("solution");
        // A missing or unknown deploymentMode throws here.
        this.deploymentMode = SolutionExtensionDeploymentMode.valueOf(extensionElement.attributeValue("deploymentMode"));
    }

    public SolutionDefinition getSolutionDefinition() {
        // Resolved through SolutionDefinitionManager each time, so it reflects that manager's
        // current data.
        return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
    }

    public SolutionExtensionDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }
}
