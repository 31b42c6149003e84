package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Adds layers to and takes them from the chain in layers.xml.
 */
public class LayerFactory {

    private static Logger log = Logger.getLogger(LayerFactory.class);

    /**
     * Puts a new Source layer on top of the chain and makes its model/got folder.
     */
    public void createLayer(String namespace, String layer, String label, boolean enableSpec) {
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        Document document = definationManager.getLayersDocument();
        document.getRootElement().addElement("layer").addAttribute("name", layer).addAttribute("deploymentMode", "Source")
                .addAttribute("namespace", namespace).addAttribute("label", label)
                .addAttribute("enableSpec", String.valueOf(enableSpec));
        FileUtils.writeDocumentToFile(definationManager.getLayersFile(), document);
        new File(FrameworkEnvironment.getLayersDir(), layer + "/model/got").mkdirs();
        log.info(String.format("创建层【%s】", layer));
    }

    /**
     * Takes the layer out of the chain and returns its definition, or null when there is none.
     * Its files stay.
     */
    public LayerDefination recycleLayer(String layer) {
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = definationManager.getLayer(layer);
        if (layerDefination == null) {
            return null;
        }
        Document document = definationManager.getLayersDocument();
        document.getRootElement().elements("layer").stream().filter(element -> layer.equals(element.attributeValue("name")))
                .forEach(Element::detach);
        FileUtils.writeDocumentToFile(definationManager.getLayersFile(), document);
        log.info(String.format("回收层【%s】", layer));
        return layerDefination;
    }
}
