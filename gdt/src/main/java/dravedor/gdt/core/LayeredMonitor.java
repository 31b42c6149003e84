/*
 * Watches the layers directory for entity XML files and keeps a static in-memory index of entities
 * per type, keyed by id, each entry holding the id, name, createdLayer and modifiedLayer
 * attributes of the root element. start() builds a polling FileAlterationMonitor with one observer
 * and one listener instance, and stop() tears it down. At the start of every polling pass onStart
 * rebuilds the whole index from GOTLocator's documents. File create and delete events then patch
 * the index in place, and a created entity file also triggers a PromoteEntity command.
 * getEntityInfo reads the index by entity name.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import info.dravedor.command.Command;
import info.dravedor.command.CommandHandler;
import info.dravedor.command.CommandType;
import info.dravedor.command.impl.PromoteEntityCommandHandlerImpl;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class LayeredMonitor implements FileAlterationListener {

    private static Logger log = Logger.getLogger(LayeredMonitor.class);

    /**
     * Polling period handed to FileAlterationMonitor: 2 seconds, that is 2000 ms between passes.
     */
    private static long interval = TimeUnit.SECONDS.toMillis(2);

    /**
     * Captured by start() and used by toRelativePath to relativize event paths, so events are only
     * meaningful after start has run.
     */
    private static File layersDir = null;

    private static FileAlterationMonitor monitor = null;

    /**
     * Entity type to entity id to attribute map. It is swapped wholesale by onStart, mutated in
     * place by file events, and read by getEntityInfo, so it uses concurrent maps.
     */
    private static Map<EntityType, Map<String, Map<String, String>>> entityList = new ConcurrentHashMap<>();

    /**
     * Instances are only created inside start(), as the observer's listener.
     */
    private LayeredMonitor() {

    }

    /**
     * Restarts cleanly: a running monitor is stopped first, so repeated calls leave one monitor,
     * and the layers directory is read again on each call. If monitor.start throws, stop() clears
     * the monitor and monitoring stays off.
     */
    public synchronized static void start() {
        if (monitor != null) {
            stop();
        }

        monitor = new FileAlterationMonitor(interval);

        layersDir = FrameworkEnvironment.getLayersDir();

        FileAlterationObserver observer = new FileAlterationObserver(layersDir);

        observer.addListener(new LayeredMonitor());

        monitor.addObserver(observer);

        try {
            monitor.start();
        } catch (Exception e) {
            log.warn("启动层链目录监控错误", e);
            stop();
        }
    }

    /**
     * Does nothing when no monitor is running. The field is cleared in finally, so even a failed
     * stop lets a later start build a fresh monitor.
     */
    public synchronized static void stop() {
        if (monitor == null) {
            return;
        }

        try {
            monitor.stop();
        } catch (Exception e) {
            log.warn("停止层链目录监听异常", e);
        } finally {
            monitor = null;
        }
    }

    /**
     * The observer calls this at the start of each polling pass, so the index is rebuilt every
     * interval, before that pass's file events arrive.
     */
    @Override
    public void onStart(FileAlterationObserver observer) {
        // Built in a local map and published only at the end, so getEntityInfo sees either the old
        // index or the complete new one, never a half-filled one.
        Map<EntityType, Map<String, Map<String, String>>> entityList = new ConcurrentHashMap<>();

        EntityType.stream().forEach(entityType -> {
            entityList.put(entityType, new ConcurrentHashMap<>());

            GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);

            Map<String, String> documents = gotLocator.getEntityDocumentMap(entityType);

            documents.values().forEach(xmlText -> {
                Document document = FileUtils.parseStringToDocument(xmlText);
                Element entityElement = document.getRootElement();

                Map<String, String> entityMap = new HashMap<>();

                entityMap.put("id", entityElement.attributeValue("id"));
                entityMap.put("name", entityElement.attributeValue("name"));
                entityMap.put("createdLayer", entityElement.attributeValue("createdLayer"));
                entityMap.put("modifiedLayer", entityElement.attributeValue("modifiedLayer"));

                // Two documents of one type with the same id overwrite each other, and the last
                // one read wins.
                entityList.get(entityType).put(entityElement.attributeValue("id"), entityMap);
            });
        });

        LayeredMonitor.entityList = entityList;
    }

    /**
     * Directory events are ignored; only entity files under model\got change the index.
     */
    @Override
    public void onDirectoryCreate(File directory) {
    }

    @Override
    public void onDirectoryChange(File directory) {
    }

    @Override
    public void onDirectoryDelete(File directory) {
    }

    /**
     * Indexes the new entity from its own file. The type is the root element's name passed to
     * EntityType.valueOf, so a root name that is not an enum constant throws
     * IllegalArgumentException and no command is run.
     */
    @Override
    public void onFileCreate(File file) {
        if (!isEntityXmlFile(file)) {
            return;
        }

        Element entityElement = FileUtils.readFileToDocument(file).getRootElement();

        Map<String, String> entityMap = new HashMap<>();

        entityMap.put("id", entityElement.attributeValue("id"));
        entityMap.put("name", entityElement.attributeValue("name"));
        entityMap.put("createdLayer", entityElement.attributeValue("createdLayer"));
        entityMap.put("modifiedLayer", entityElement.attributeValue("modifiedLayer"));

        EntityType entityType = EntityType.valueOf(entityElement.getName());

        entityList.get(entityType).put(entityElement.attributeValue("id"), entityMap);

        // Promotes the entity into its modifiedLayer. The command carries the root element name,
        // the name attribute and modifiedLayer, and it runs directly on the monitor's thread.
        CommandHandler handler = new PromoteEntityCommandHandlerImpl();
        Command command = new Command(CommandType.PromoteEntity);
        command.addCommandArg("entityType", entityElement.getName());
        command.addCommandArg("entityName", entityElement.attributeValue("name"));
        command.addCommandArg("layerName", entityElement.attributeValue("modifiedLayer"));
        handler.handle(command);
    }

    /**
     * Only the filter runs. A changed file leaves the index as it is until the next onStart
     * rebuild.
     */
    @Override
    public void onFileChange(File file) {
        if (!isEntityXmlFile(file)) {
            return;
        }
    }

    /**
     * The name comes from the file's base name and the type from its parent folder. For example,
     * …\model\got\tables\Foo.xml gives Table and Foo. A file in any other folder is ignored.
     */
    @Override
    public void onFileDelete(File file) {
        if (!isEntityXmlFile(file)) {
            return;
        }

        String entityName = FilenameUtils.getBaseName(file.getName());

        EntityType entityType = null;
        if ("classes".equals(file.getParentFile().getName())) {
            entityType = EntityType.Class;
        } else if ("datatypes".equals(file.getParentFile().getName())) {
            entityType = EntityType.DataType;
        } else if ("enums".equals(file.getParentFile().getName())) {
            entityType = EntityType.Enum;
        } else if ("tables".equals(file.getParentFile().getName())) {
            entityType = EntityType.Table;
        } else if ("forms".equals(file.getParentFile().getName())) {
            entityType = EntityType.Form;
        } else if ("menuitems".equals(file.getParentFile().getName())) {
            entityType = EntityType.MenuItem;
        } else if ("menus".equals(file.getParentFile().getName())) {
            entityType = EntityType.Menu;
        } else if ("reports".equals(file.getParentFile().getName())) {
            entityType = EntityType.Report;
        }

        if (entityType == null) {
            return;
        }

        // If GOTLocator still resolves a file for this entity, that file's attributes replace the
        // index entry. Otherwise every entry of this type with a matching name is removed.
        GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
        File entityFile = gotLocator.getEntityFile(entityType, entityName);

        if (entityFile != null && entityFile.exists()) {
            Element entityElement = FileUtils.readFileToDocument(entityFile).getRootElement();
            Map<String, String> entityMap = new HashMap<>();
            entityMap.put("id", entityElement.attributeValue("id"));
            entityMap.put("name", entityElement.attributeValue("name"));
            entityMap.put("createdLayer", entityElement.attributeValue("createdLayer"));
            entityMap.put("modifiedLayer", entityElement.attributeValue("modifiedLayer"));

            // The type is taken again from the remaining file's root element, overriding the one
            // derived from the folder.
            entityType = EntityType.valueOf(entityElement.getName());

            entityList.get(entityType).put(entityElement.attributeValue("id"), entityMap);
        } else {
            // Removing keys while streaming over the entries is allowed because ConcurrentHashMap
            // iterators are weakly consistent and never throw ConcurrentModificationException.
            entityList.get(entityType).entrySet().stream().filter(entry -> {
                return entityName.equals(entry.getValue().get("name"));
            }).map(Map.Entry::getKey).forEach(entityList.get(entityType)::remove);
        }
    }

    @Override
    public void onStop(FileAlterationObserver observer) {

    }

    private boolean isEntityXmlFile(File file) {
        // Directories are refused; a deleted file is no longer there, so existence is not required.
        if (file.isDirectory() || !FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("xml")) {
            return false;
        }
        // The pattern expects backslash separators, so the path's separators are turned to backslashes.
        Path relativePath = toRelativePath(file);
        // 层目录下 model\got\ 子目录中的 xml 文件
        Pattern entityPathPattern = Pattern
                .compile(String.format("^(%s|%s|%s|%s|(%s\\\\\\w+(\\.\\w+)*)|(%s\\\\\\w+(\\.\\w+)*\\\\\\w+(\\.\\w+)*)|(%s\\\\\\w+(\\.\\w+)*))"
                        + "\\\\model\\\\got\\\\.+\\.xml$", "sys", "obj", "iny", "ent", "app", "plg", "ext"));
        if (!entityPathPattern.matcher(relativePath.toString().replace(File.separatorChar, '\\')).matches()) {
            return false;
        }

        // A file directly inside got, such as sys\model\got\Foo.xml, passes the pattern but is
        // refused. Entity files sit one folder deeper, in type folders such as tables.
        if ("got".equalsIgnoreCase(file.getParentFile().getName())) {
            return false;
        }

        return true;
    }

    /**
     * For example, <layersDir>\sys\model\got\tables\A.xml becomes sys\model\got\tables\A.xml.
     */
    private Path toRelativePath(File file) {
        Path path = file.toPath();
        return layersDir.toPath().relativize(path);
    }

    /**
     * Scans the type's entries linearly and returns a read-only view of the first entry whose name
     * matches. Map order is unspecified, so when two ids share a name, either may be returned. An
     * unknown type or no match yields an empty Optional.
     */
    public static Optional<Map<String, String>> getEntityInfo(EntityType entityType, String entityName) {
        return entityList.getOrDefault(entityType, Collections.emptyMap()).entrySet().stream().filter(entry -> entityName.equals(entry.getValue().get("name")))
                .map(entry -> Collections.unmodifiableMap(entry.getValue())).findFirst();
    }

}
