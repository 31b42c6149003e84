package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dom4j.Document;

/**
 * Finds entity files in the layers from the root up to the current layer.
 */
public class GOTLocator {

    /**
     * id -> XML text of every entity of the type; a higher layer's file replaces a lower one's
     * with the same id.
     */
    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        Map<String, String> documents = new LinkedHashMap<>();
        for (LayerDefination layer : getLayerChain()) {
            documents.putAll(readEntityDocumentMap(getEntityFiles(getLayerDir(layer), entityType)));
        }
        return documents;
    }

    /**
     * The file of that name found first going down from the current layer, or null.
     */
    public File getEntityFile(EntityType entityType, String entityName) {
        List<LayerDefination> layers = getLayerChain();
        Collections.reverse(layers);
        for (LayerDefination layer : layers) {
            for (File file : getEntityFiles(getLayerDir(layer), entityType)) {
                if (file.getName().equals(entityName + ".xml")) {
                    return file;
                }
            }
        }
        return null;
    }

    private List<LayerDefination> getLayerChain() {
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        List<LayerDefination> layers = definationManager.getLayers();
        String currentLayer = definationManager.getCurrentLayer().getLayerName();
        int current = layers.stream().map(LayerDefination::getLayerName).collect(Collectors.toList()).indexOf(currentLayer);
        return layers.subList(0, current + 1);
    }

    private static File getLayerDir(LayerDefination layer) {
        return new File(FrameworkEnvironment.getLayersDir(), layer.getLayerName());
    }

    /**
     * The entity files of the type anywhere below the folder: .../model/got/&lt;type folder&gt;/*.xml.
     */
    public static List<File> getEntityFiles(File folder, EntityType entityType) {
        if (!folder.isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.map(Path::toFile).filter(file -> file.isFile() && file.getName().endsWith(".xml")
                    && entityType.getFolderName().equals(file.getParentFile().getName())
                    && "got".equals(file.getParentFile().getParentFile().getName())
                    && "model".equals(file.getParentFile().getParentFile().getParentFile().getName()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * id -> XML text of each file.
     */
    public static Map<String, String> readEntityDocumentMap(List<File> files) {
        Map<String, String> documents = new LinkedHashMap<>();
        for (File file : files) {
            Document document = FileUtils.readFileToDocument(file);
            documents.put(document.getRootElement().attributeValue("id"), document.asXML());
        }
        return documents;
    }
}
