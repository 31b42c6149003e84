/*
 * Reads the layer chain from layers.xml on each call: the order of the layer elements is the
 * chain, root first. Other managers reach a layer's child elements through getLayerElements. The
 * current layer is only a stored name; it is resolved against a fresh read each time, and null
 * means the top.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Reads the layer chain from layers.xml afresh on each call, root (bottom) first. Holds the
 * current layer, the edit node that LayerChainContext switches; null means the top of the chain.
 */
public class LayerDefinationManager {

    /**
     * Stands for a missing neighbour past either end of the chain.
     */
    public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

    private volatile String currentLayerName = null;

    public File getLayersFile() {
        return new File(FrameworkEnvironment.getLayersDir(), "layers.xml");
    }

    public Document getLayersDocument() {
        return FileUtils.readFileToDocument(getLayersFile());
    }

    /**
     * The child elements of that name of the layer's element, such as the solutions of "app".
     */
    public List<Element> getLayerElements(String layerName, String elementName) {
        // The first layer element with that name wins; with none, an empty list is returned.
        for (Element layerElement : getLayersDocument().getRootElement().elements("layer")) {
            if (layerName.equals(layerElement.attributeValue("name"))) {
                return layerElement.elements(elementName);
            }
        }
        return new ArrayList<>();
    }

    public List<LayerDefination> getLayers() {
        List<Element> elements = getLayersDocument().getRootElement().elements("layer");
        List<LayerDefination> layers = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            // For [sys, ent]: sys gets upper ent and lower NO_MORE_LAYER; ent gets upper
            // NO_MORE_LAYER and lower sys.
            String upperLayer = i + 1 < elements.size() ? elements.get(i + 1).attributeValue("name") : NO_MORE_LAYER;
            String lowerLayer = i > 0 ? elements.get(i - 1).attributeValue("name") : NO_MORE_LAYER;
            // A missing or unknown deploymentMode throws, so one bad layer element fails the whole
            // read.
            layers.add(new LayerDefination(elements.get(i).attributeValue("name"), upperLayer, lowerLayer,
                    LayerDeploymentMode.valueOf(elements.get(i).attributeValue("deploymentMode"))));
        }
        return layers;
    }

    public LayerDefination getRootLayer() {
        // An empty chain makes get(0) throw.
        return getLayers().get(0);
    }

    public LayerDefination getLayer(String layerName) {
        // null when no layer has that name.
        return getLayers().stream().filter(layer -> layer.getLayerName().equals(layerName)).findFirst().orElse(null);
    }

    public boolean layerExists(String layerName) {
        return getLayer(layerName) != null;
    }

    public LayerDefination getCurrentLayer() {
        if (currentLayerName == null) {
            List<LayerDefination> layers = getLayers();
            // With no name set, the last element, the top layer, is current; an empty chain
            // throws.
            return layers.get(layers.size() - 1);
        }
        // A stored name that has left the chain yields null.
        return getLayer(currentLayerName);
    }

    public void setCurrentLayer(String layerName) {
        this.currentLayerName = layerName;
    }
}
