/*
 * Builds a zip of one layer's folder, or of that layer and every layer below it, into the layers
 * folder. The layer order comes from LayerDefinationManager, root first, and each regular file
 * becomes an entry named by its path relative to the layers folder.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Packs layer folders into a zip in the layers folder.
 */
public class LayerSerializer {

    private static Logger log = Logger.getLogger(LayerSerializer.class);

    /**
     * Writes &lt;layer&gt;_&lt;version&gt;.zip with the layer's folder and, with multiLayer, every
     * layer below it; entries are relative to the layers folder.
     */
    public void packLayer(String layer, String version, boolean multiLayer) {
        Path layersDir = FrameworkEnvironment.getLayersDir().toPath();
        List<String> layers = ObjectContainer.getInstance(LayerDefinationManager.class).getLayers().stream()
                .map(LayerDefination::getLayerName).collect(Collectors.toList());
        // With chain [sys, ent, app] and layer ent, subList(0, 2) packs sys and ent; a layer not
        // in the chain gives indexOf -1 and an empty list, so the zip has no entries.
        List<String> packed = multiLayer ? layers.subList(0, layers.indexOf(layer) + 1) : List.of(layer);
        // An existing zip with the same name is overwritten.
        File zipFile = layersDir.resolve(layer + "_" + version + ".zip").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String packedLayer : packed) {
                // A layer with no folder adds no entries.
                if (!Files.isDirectory(layersDir.resolve(packedLayer))) {
                    continue;
                }
                try (Stream<Path> paths = Files.walk(layersDir.resolve(packedLayer))) {
                    // Files are collected first, so the walk is done before any entry is written.
                    for (Path path : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        // Zip entry names use '/', so a Windows path becomes e.g.
                        // sys/model/got/tables/User.xml.
                        zip.putNextEntry(new ZipEntry(layersDir.relativize(path).toString().replace(File.separatorChar, '/')));
                        Files.copy(path, zip);
                        zip.closeEntry();
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        log.info(String.format("打包层【%s】版本【%s】：%s", layer, version, zipFile));
    }
}
