/*
 * Caches every entity GOTLocator provides as a parsed dom4j root element, keyed by id. initialize
 * rebuilds the whole map, while addEntitys and removeEntitys update it in place.
 */
package dravedor.designer.got;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * The designer's loaded entities, as dom4j elements by id.
 */
public class GOTManager {

    private Map<String, Element> entitys = new ConcurrentHashMap<>();

    /**
     * Loads every entity that GOTLocator gives, all types.
     */
    public void initialize() {
        // Filling a new map and assigning it at the end keeps getEntitys from ever returning a
        // half-loaded map.
        Map<String, Element> entitys = new ConcurrentHashMap<>();
        GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
        // All entity types share one map, so an id found under two types keeps the later type's
        // element.
        EntityType.stream().forEach(entityType -> gotLocator.getEntityDocumentMap(entityType).forEach(
                (id, xmlText) -> entitys.put(id, FileUtils.parseStringToDocument(xmlText).getRootElement())));
        this.entitys = entitys;
    }

    /**
     * Returns the live map: later adds and removes show through it, but a map obtained before
     * initialize is not replaced.
     */
    public Map<String, Element> getEntitys() {
        return entitys;
    }

    public void removeEntitys(Collection<String> entityIds) {
        entityIds.forEach(entitys::remove);
    }

    public void addEntitys(Collection<String> entityXmls) {
        entityXmls.forEach(xmlText -> {
            // The key is the root element's id attribute; an existing entry with that id is
            // replaced.
            Element entityElement = FileUtils.parseStringToDocument(xmlText).getRootElement();
            entitys.put(entityElement.attributeValue("id"), entityElement);
        });
    }
}
