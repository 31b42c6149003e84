/*
 * Answers the designer's questions about the layer chain and about which layers, solutions,
 * plugins and extensions may be edited, and moves the edit scope between them. The current-scope
 * getters read LayerChainContext, and createLayer, recycleLayer and packLayer hand off to the
 * layer factory or serializer. The list methods walk the layer chain or filter definitions by
 * Source deployment mode. switchEditScope updates the context and re-initializes the GOT manager.
 * When a plugin is named, it then removes the solution's loaded entities and adds them back with
 * the plugin's entities merged in.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.LayerSerializer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds no state of its own besides the logger: every manager, factory and serializer is fetched
 * from ObjectContainer on each call.
 */
public class LayerServiceImpl implements LayerService {

    /**
     * Used only for warnings: when an expected layer is missing from the chain, or when a plugin
     * entity file has no base entity to merge into.
     */
    private static Logger log = Logger.getLogger(LayerServiceImpl.class);

    @Override
    public String getCurrentLayer() {
        // Reads the same LayerChainContext that switchEditScope passes its layer, solution, plugin
        // and user arguments to.
        return LayerChainContext.getCurrentLayer();
    }

    @Override
    public String getCurrentSolutionName() {
        return LayerChainContext.getCurrentSolutionName();
    }

    @Override
    public String getCurrentSolutionPluginName() {
        return LayerChainContext.getCurrentSolutionPluginName();
    }

    /**
     * Returns the user id held by LayerChainContext; the method name is used as it stands in
     * LayerService.
     */
    @Override
    public String getCuurentUserId() {
        return LayerChainContext.getCurrentUserId();
    }

    @Override
    public List<String> getLayers() {
        List<String> layers = new ArrayList<>();
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layer = definationManager.getRootLayer();
        // The do-while adds the root before checking its upper link, so a chain holding only the
        // root still yields a one-element list. For example, a root whose upper layer is "app",
        // whose upper layer is the sentinel, gives [root, app].
        do {
            layers.add(layer.getLayerName());
            String upperLayer = layer.getUpperLayer();
            // The walk climbs from the root layer and stops only at the NO_MORE_LAYER sentinel, so the
            // list runs from the root upward with the root first.
            if(upperLayer.equals(LayerDefinationManager.NO_MORE_LAYER))
                break;
            layer = definationManager.getLayer(upperLayer);
        }while (true);

        return layers;
    }

    @Override
    public void createLayer(String namespace, String layer, String label, boolean enableSpec) {
        LayerFactory layerFactory = ObjectContainer.getInstance(LayerFactory.class);
        // Delegates directly; the enableSpec flag and label are passed through unchanged.
        layerFactory.createLayer(namespace, layer, label, enableSpec);
    }

    @Override
    public Object recycleLayer(String layer) {
        LayerFactory layerFactory = ObjectContainer.getInstance(LayerFactory.class);
        // Returns the factory's result as is, without inspecting or wrapping it.
        return layerFactory.recycleLayer(layer);
    }

    @Override
    public void packLayer(String layer, String version, boolean multiLayer) {
        LayerSerializer layerSerializer = ObjectContainer.getInstance(LayerSerializer.class);
        // multiLayer and version are handed straight to the serializer, which does all the packing
        // work.
        layerSerializer.packLayer(layer, version, multiLayer);
    }

    @Override
    public List<String> getCanEditLayerList() {
        List<String> canEditLayerList = new ArrayList<>();
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);

        // Unlike getLayers, this walk starts at the current layer and follows lower links, so the
        // result lists the current layer first and the bottom layer last.
        LayerDefination layer = definationManager.getCurrentLayer();
        // 查找所有Source层、组件和扩展
        do {
            // The three named layers "app", "plg" and "ext" are editable when at least one of
            // their solutions, plugins or extensions is deployed as Source. The layer's own
            // deployment mode is not consulted for them.
            if("app".equals(layer.getLayerName())) {// 方案层+源码
                List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                        .getSolutions();
                for (SolutionDefinition solutionDefinition : solutions) {
                    if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                        canEditLayerList.add(layer.getLayerName());
                        // The break stops at the first Source solution, so each layer name is
                        // added at most once even when several definitions qualify.
                        break;
                    }
                }
            }
            else if("plg".equals(layer.getLayerName())) {// 组件层+源码
                List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                        .getSolutionPlugins();
                for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                    if(solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        canEditLayerList.add(layer.getLayerName());
                        break;
                    }
                }
            }
            else if("ext".equals(layer.getLayerName())) {// 扩展层+源码
                List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
                        .getSolutionExtensions();
                for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
                    if(solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                        canEditLayerList.add(layer.getLayerName());
                        break;
                    }
                }
            }
            else if(layer.getDeploymentMode() == LayerDeploymentMode.Source) {// 固定层+源码
                canEditLayerList.add(layer.getLayerName());
            }
            // The loop ends only at the NO_MORE_LAYER sentinel, so every layer below the current
            // one is visited.
            if(LayerDefinationManager.NO_MORE_LAYER.equals(layer.getLowerLayer()))
                break;
            layer = definationManager.getLayer(layer.getLowerLayer());
        }while (true);

        return canEditLayerList;
    }

    @Override
    public List<String> getCanEditSolutionList() {
        List<String> canEditSolutionList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // Without an "app" layer the result is empty and a warning is logged rather than an
        // exception thrown.
        if(layerDefinationManager.layerExists("app")) {
            SolutionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
            SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);

            List<SolutionDefinition> solutions = definitionManager.getSolutions();
            for(SolutionDefinition solutionDefinition : solutions) {
                if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                    // A Source solution is dropped when the "ext" layer exists and an extension is
                    // registered under the solution's name. For example, solution A with an
                    // extension is excluded when "ext" is in the chain, but included when it is
                    // not.
                    if(!layerDefinationManager.layerExists("ext") || !extensionDefinitionManager.solutionExtensionExists(solutionDefinition.getSolutionName()))
                        canEditSolutionList.add(solutionDefinition.getSolutionName());
                }
            }
        }
        else {
            log.warn("获取可编辑方案列表错误，当前层链中不存在方案层");
        }

        return canEditSolutionList;
    }

    @Override
    public List<String> getSolutionListForSourcePlugin() {
        List<String> solutionNameList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // A missing "plg" layer returns the empty list silently, with no warning as in the sibling
        // methods.
        if(!layerDefinationManager.layerExists("plg"))
            return solutionNameList;

        SolutionPluginDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);

        List<SolutionPluginDefinition> solutionPlugins = definitionManager.getSolutionPlugins();
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
            if(solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source)
                continue;

            // Names are collected from the plugin's parent solution. The contains check keeps one
            // entry per solution in first-seen order, so three Source plugins of one solution
            // yield one name.
            String solutionName = solutionPluginDefinition.getSolutionDefinition().getSolutionName();
            if(!solutionNameList.contains(solutionName))
                solutionNameList.add(solutionName);
        }

        return solutionNameList;
    }

    @Override
    public List<String> getCanEditSolutionPluginList(String solutionName) {
        List<String> canEditSolutionPluginList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // Logs a warning and returns an empty list when the chain has no "plg" layer.
        if(layerDefinationManager.layerExists("plg")) {
            SolutionPluginDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);

            List<SolutionPluginDefinition> solutionPlugins = definitionManager.getSolutionPlugins();
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                // equals is called on the definition's solution name, so a null solutionName
                // argument matches nothing and the list stays empty.
                if (solutionPluginDefinition.getSolutionDefinition().getSolutionName().equals(solutionName) && solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                    canEditSolutionPluginList.add(solutionPluginDefinition.getName());
                }
            }
        }
        else {
            log.warn("获取可编辑方案插件列表错误，当前层链中不存在方案插件层");
        }

        return canEditSolutionPluginList;
    }

    @Override
    public List<String> getCanEditExtensionList() {
        List<String> solutionList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // Logs a warning and returns an empty list when the chain has no "ext" layer.
        if(layerDefinationManager.layerExists("ext")) {
            SolutionExtensionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);

            List<SolutionExtensionDefinition> solutionExtensions = definitionManager.getSolutionExtensions();
            for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
                if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source)
                    continue;
                // One entry is added per Source extension with no duplicate check, so the list
                // holds the owning solution's name for each such extension.
                solutionList.add(solutionExtension.getSolutionDefinition().getSolutionName());
            }
        }
        else {
            log.warn("获取可编辑扩展列表错误，当前层链中不存在扩展层");
        }
        return solutionList;
    }

    @Override
    public void switchEditScope(String layerName, String solutionName, String solutionPluginName, String userId) {
        // The context is switched first and the GOT manager re-initialized next. The plugin load
        // runs last, so its removals and additions act on the freshly initialized entity set. With
        // a null plugin name, only the first two steps happen.
        LayerChainContext.switchLayerChainEditNode(layerName, solutionName, solutionPluginName, userId);
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        gotManager.initialize();
        // 编辑方案插件时，装载方案实体并合并插件实体
        if(solutionPluginName != null)
            loadSolutionPluginEntitys(solutionName, solutionPluginName);
    }

    /**
     * 卸载方案实体
     */
    private void unloadSolutionEntitys(String solutionName) {
        // Selects loaded entities belonging to one solution by the layer that created them;
        // entities created in any other layer are left loaded.
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        Set<String> removeEntityIds = gotManager.getEntitys().values()
                .stream()
                .filter(entityElement -> {
                    boolean unload = false;
                    String entityId = entityElement.attributeValue("id");
                    if("app".equals(GOTDom4jUtils.getCreatedLayer(entityElement))
                        || "ext".equals(GOTDom4jUtils.getCreatedLayer(entityElement)))
                    {
                        // For "app" and "ext" entities, the namespace part of the entity id must
                        // equal the solution name exactly.
                        String entitySolutionName = GOTDom4jUtils.getNamespaceById(entityId);
                        if(entitySolutionName.equals(solutionName))
                            unload = true;
                    }
                    else if("plg".equals(GOTDom4jUtils.getCreatedLayer(entityElement))) {

                        // For "plg" entities, the id namespace is treated as a plugin name. The
                        // entity is unloaded only when that plugin is registered and its solution
                        // is the given one, so ids naming unknown plugins stay loaded.
                        String entitySolutionPluginName = GOTDom4jUtils.getNamespaceById(entityId);
                        // Looked up once per "plg" entity, inside the filter.
                        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
                        if(solutionPluginDefinitionManager.solutionPluginExists(entitySolutionPluginName)) {
                            SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(entitySolutionPluginName);
                            if(solutionPluginDefinition.getSolutionName().equals(solutionName))
                                unload = true;
                        }
                    }

                    return unload;
                }).map(entityElement -> entityElement.attributeValue("id"))
                .collect(Collectors.toSet());

        // Ids are gathered into a set first and removed afterwards, so the manager's entity map is
        // not changed while its values are being streamed.
        gotManager.removeEntitys(removeEntityIds);
    }

    /**
     * 装载方案实体与插件实体，并将插件实体合并到对应的方案实体中
     */
    private void loadSolutionPluginEntitys(String solutionName, String solutionPluginName) {

        // getSolution is expected to return null for an unknown name, which the check below turns
        // into an error.
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        // This fails fast with a NullPointerException carrying the name, before any entity is
        // unloaded.
        Objects.requireNonNull(solutionDefinition, String.format("无效的方案名称：%s", solutionName));

        SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
        // Both definitions are checked before unloadSolutionEntitys runs, so an invalid name
        // leaves the loaded entities untouched.
        Objects.requireNonNull(solutionPluginDefinition, String.format("无效的插件名称：%s", solutionPluginName));

        // 1.清除原有的方案实体和方案组件/扩展实体
        unloadSolutionEntitys(solutionName);

        // 2.逐层覆盖加载，然后使用
        // Insertion order is kept, so addEntitys receives entities grouped by entity type. Within
        // each type, solution entries come before plugin-only entries. A plugin document with the
        // same id replaces the solution's entry.
        Map<String, String> entityXmls = new LinkedHashMap<>();

        // Entity types are processed one at a time, and each type's maps and files are merged
        // before the next type starts.
        EntityType.stream().forEach(entityType ->{
            // 加载方案定义的实体
            Map<String, String> solutionDocuments = solutionDefinition.getEntityDocumentMap(entityType);
            entityXmls.putAll(solutionDocuments);

            // 加载插件定义的实体
            Map<String, String> pluginDocuments = solutionPluginDefinition.getEntityDocumentMap(entityType);
            // Because plugin documents are put after solution documents, a plugin document with
            // the same id overrides the solution's XML for that entity.
            entityXmls.putAll(pluginDocuments);

            // Each plugin entity file is merged onto whatever XML the map currently holds for its
            // id. That may be the solution's document, the plugin's own document, or an earlier
            // merge result if two files share an id.
            solutionPluginDefinition.getSolutionEntityFiles(entityType).values().forEach(entityFile -> {
                // 将插件实体文件读取为Document
                Document pluginDocument = FileUtils.readFileToDocument(entityFile);
                // 获取实体ID
                String entityId = pluginDocument.getRootElement().attributeValue("id");
                // 如果需要扩展的实体在匹配过程中找不到原始的实体，则认为是配置错误，不添加
                if(!entityXmls.containsKey(entityId)) {
                    // 给出配置错误的错误提示信息
                    if(solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
                        log.warn(String.format("【%s】应用【%s】插件提升的应用实体【%s %s】在应用中不存在", solutionDefinition.getSolutionName(), solutionPluginDefinition.getName(),
                                entityType.name(), pluginDocument.getRootElement().attributeValue("name")));
                    // Returning from the lambda skips only this file; the remaining files and
                    // entity types are still processed, and the warning is logged only in Source
                    // mode.
                    return;
                }

                // The stored XML is re-parsed so the merge works on a fresh element tree rather
                // than on any loaded entity.
                Document document = FileUtils.parseStringToDocument(entityXmls.get(entityId));
                // 合并新的实体XML内容
                Element entityElement = document.getRootElement();
                Element pluginEntity = pluginDocument.getRootElement();

                SolutionEntityCombiner solutionEntityCombiner = ObjectContainer.getInstance(SolutionEntityCombiner.class);
                // Plugin content is combined into the base element first; only afterwards are the
                // attributes and modified-* properties below overwritten from the plugin entity.
                solutionEntityCombiner.combineEntity(entityElement, pluginEntity);
                // ID/innerID/createdLayer属性不做修改
                // version/nextInnerId属性直接设置为组件的版本号
                // modifiyLayer属性直接设置为组件的修改标签
                entityElement.addAttribute("version", pluginEntity.attributeValue("version"));
                entityElement.addAttribute("nextInnerId", pluginEntity.attributeValue("nextInnerId"));
                entityElement.addAttribute("modifiedLayer", pluginEntity.attributeValue("modifiedLayer"));
                // 修改日期、修改时间、修改人使用组件实体的信息覆盖
                GOTDom4jUtils.setPropertyValue(entityElement, "ModifiedDate", GOTDom4jUtils.getPropertyValue(pluginEntity, "ModifiedDate"));
                GOTDom4jUtils.setPropertyValue(entityElement, "ModifiedTime", GOTDom4jUtils.getPropertyValue(pluginEntity, "ModifiedTime"));
                GOTDom4jUtils.setPropertyValue(entityElement, "ModifiedBy", GOTDom4jUtils.getPropertyValue(pluginEntity, "ModifiedBy"));

                // 填入提升后的实体
                entityXmls.put(entityId, document.asXML());

                // 如果是正常的源码编译模式，则回写插件的实体内容
                if(solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                    // In Source mode the plugin's own file is overwritten with the full merged
                    // entity, not just the plugin part. In other modes the merge exists only in
                    // memory.
                    FileUtils.writeDocumentToFile(entityFile,document);
                }
            });
        });

        // 填入方案实体与插件提升后的实体匹配结果
        ObjectContainer.getInstance(GOTManager.class).addEntitys(entityXmls.values());
    }
}
