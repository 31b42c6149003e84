package dravedor.erp.gotmodel.util;

import org.dom4j.Element;

/**
 * Reads and writes the attributes and properties of an entity element.
 */
public class GOTDom4jUtils {

    public static String getCreatedLayer(Element entityElement) {
        return entityElement.attributeValue("createdLayer");
    }

    /**
     * The part of the id before its last '.'.
     */
    public static String getNamespaceById(String entityId) {
        return entityId.substring(0, entityId.lastIndexOf('.'));
    }

    /**
     * The text of the entity's child element of that name, made when missing.
     */
    public static String getPropertyValue(Element entityElement, String propertyName) {
        return getProperty(entityElement, propertyName).getText();
    }

    public static void setPropertyValue(Element entityElement, String propertyName, String value) {
        getProperty(entityElement, propertyName).setText(value);
    }

    private static Element getProperty(Element entityElement, String propertyName) {
        Element property = entityElement.element(propertyName);
        return property != null ? property : entityElement.addElement(propertyName);
    }
}
