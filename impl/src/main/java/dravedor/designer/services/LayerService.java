package dravedor.designer.services;

import java.util.List;

/**
 * The designer's layer service: the layer chain, the edit scope and what can be edited in it.
 */
public interface LayerService {

    String getCurrentLayer();

    String getCurrentSolutionName();

    String getCurrentSolutionPluginName();

    String getCuurentUserId();

    List<String> getLayers();

    void createLayer(String namespace, String layer, String label, boolean enableSpec);

    Object recycleLayer(String layer);

    void packLayer(String layer, String version, boolean multiLayer);

    List<String> getCanEditLayerList();

    List<String> getCanEditSolutionList();

    List<String> getSolutionListForSourcePlugin();

    List<String> getCanEditSolutionPluginList(String solutionName);

    List<String> getCanEditExtensionList();

    void switchEditScope(String layerName, String solutionName, String solutionPluginName, String userId);
}
