/*
 * Wraps one plugin element of the plg layer and reads the entity files in that plug-in's folder.
 * The files are split by their createdLayer: those created in plg are returned as XML text by id,
 * and the rest, entities of the solution that the plug-in promotes, are returned as files by id.
 * Both lists come from one private filter that reads every file each time it is called.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * A plug-in of the "plg" layer: &lt;plugin name=".." solution=".." deploymentMode=".."/&gt; in
 * layers.xml, its entity files under plg/&lt;solution&gt;/&lt;plugin&gt;/model/got.
 */
public class SolutionPluginDefinition {

    private String name;

    private String solutionName;

    private SolutionPluginDeploymentMode deploymentMode;

    public SolutionPluginDefinition(Element pluginElement) {
        this.name = pluginElement.attributeValue("name");
        this.solutionName = pluginElement.attributeValue("solution");
        // A missing or unknown deploymentMode throws here.
        this.deploymentMode = SolutionPluginDeploymentMode.valueOf(pluginElement.attributeValue("deploymentMode"));
    }

    public String getName() {
        return name;
    }

    public String getSolutionName() {
        return solutionName;
    }

    public SolutionDefinition getSolutionDefinition() {
        return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
    }

    public SolutionPluginDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    /**
     * id -> XML text of the entities the plug-in creates (createdLayer "plg").
     */
    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        // Reads the created-in-plug-in files into id → XML text through GOTLocator.
        return GOTLocator.readEntityDocumentMap(getEntityFiles(entityType, true));
    }

    /**
     * id -> file of the solution entities the plug-in promotes (its other files).
     */
    public Map<String, File> getSolutionEntityFiles(EntityType entityType) {
        // LinkedHashMap keeps the order GOTLocator lists files in; if two files share an id, the
        // later one wins.
        Map<String, File> files = new LinkedHashMap<>();
        getEntityFiles(entityType, false).forEach(file -> files
                .put(FileUtils.readFileToDocument(file).getRootElement().attributeValue("id"), file));
        return files;
    }

    private List<File> getEntityFiles(EntityType entityType, boolean createdInPlugin) {
        // Entity folder: layers/plg/<solution>/<plugin name>.
        File pluginDir = new File(FrameworkEnvironment.getLayersDir(), "plg/" + solutionName + "/" + name);
        // A file whose createdLayer is not "plg", including one without it, counts as a promoted
        // solution entity.
        return GOTLocator.getEntityFiles(pluginDir, entityType).stream().filter(file -> createdInPlugin == "plg"
                .equals(GOTDom4jUtils.getCreatedLayer(FileUtils.readFileToDocument(file).getRootElement())))
                .collect(Collectors.toList());
    }
}
