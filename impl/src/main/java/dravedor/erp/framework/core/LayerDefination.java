/*
 * Holds one layer's name, its neighbours in the chain and its deployment mode.
 */
package dravedor.erp.framework.core;

/**
 * A layer of the chain in layers.xml; its lower and upper layers are its neighbours there.
 */
public class LayerDefination {

    private String layerName;

    /**
     * NO_MORE_LAYER when this is the top layer.
     */
    private String upperLayer;

    /**
     * NO_MORE_LAYER when this is the root layer.
     */
    private String lowerLayer;

    private LayerDeploymentMode deploymentMode;

    public LayerDefination(String layerName, String upperLayer, String lowerLayer, LayerDeploymentMode deploymentMode) {
        this.layerName = layerName;
        this.upperLayer = upperLayer;
        this.lowerLayer = lowerLayer;
        this.deploymentMode = deploymentMode;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getUpperLayer() {
        return upperLayer;
    }

    public String getLowerLayer() {
        return lowerLayer;
    }

    public LayerDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }
}
