package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

/**
 * A solution of the "app" layer: &lt;solution name=".." deploymentMode=".."/&gt; in layers.xml,
 * its entity files under app/&lt;solution&gt;/model/got.
 */
public class SolutionDefinition {

    private String solutionName;

    private SolutionDeploymentMode deploymentMode;

    public SolutionDefinition(Element solutionElement) {
        this.solutionName = solutionElement.attributeValue("name");
        this.deploymentMode = SolutionDeploymentMode.valueOf(solutionElement.attributeValue("deploymentMode"));
    }

    public String getSolutionName() {
        return solutionName;
    }

    public SolutionDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        File solutionDir = new File(FrameworkEnvironment.getLayersDir(), "app/" + solutionName);
        return GOTLocator.readEntityDocumentMap(GOTLocator.getEntityFiles(solutionDir, entityType));
    }
}
