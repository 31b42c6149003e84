package dravedor.erp.framework.core.solution;

import java.util.List;
import java.util.Objects;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Merges a plug-in's entity onto the solution's entity.
 */
public class SolutionEntityCombiner {

    /**
     * Each child element of the plug-in entity replaces the entity's child with the same element
     * name and the same innerId attribute, or is appended when there is none.
     */
    public void combineEntity(Element entity, Element pluginEntity) {
        List<Node> content = entity.content();
        for (Element pluginChild : pluginEntity.elements()) {
            Element copy = pluginChild.createCopy();
            Element target = entity.elements(pluginChild.getName()).stream()
                    .filter(child -> Objects.equals(child.attributeValue("innerId"), pluginChild.attributeValue("innerId")))
                    .findFirst().orElse(null);
            if (target == null) {
                entity.add(copy);
            } else {
                content.set(content.indexOf(target), copy);
            }
        }
    }
}
