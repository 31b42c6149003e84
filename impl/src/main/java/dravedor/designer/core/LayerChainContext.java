/*
 * Holds the designer's edit scope as static state. The current layer is not stored here but in the
 * shared LayerDefinationManager, so both report the same layer; the solution, solution plug-in and
 * user are volatile fields set together by the switch method.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * The designer's edit scope. The current layer is held by LayerDefinationManager, so both agree.
 */
public class LayerChainContext {

    /**
     * volatile so a switch made on one thread is seen by reads on others.
     */
    private static volatile String currentSolutionName;

    private static volatile String currentSolutionPluginName;

    private static volatile String currentUserId;

    public static String getCurrentLayer() {
        return ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
    }

    public static String getCurrentSolutionName() {
        return currentSolutionName;
    }

    public static String getCurrentSolutionPluginName() {
        return currentSolutionPluginName;
    }

    public static String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * A null layerName makes the chain's top layer current.
     */
    public static void switchLayerChainEditNode(String layerName, String solutionName, String solutionPluginName, String userId) {
        ObjectContainer.getInstance(LayerDefinationManager.class).setCurrentLayer(layerName);
        currentSolutionName = solutionName;
        currentSolutionPluginName = solutionPluginName;
        currentUserId = userId;
    }
}
