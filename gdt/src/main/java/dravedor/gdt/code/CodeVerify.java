package dravedor.gdt.code;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.core.LayeredMonitor;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SimpleType;

/**
 * A layer's code must not use an entity of a layer above it.
 */
public class CodeVerify {

    private static Logger log = Logger.getLogger(CodeVerify.class);

    /**
     * Warns on each simple type name that is an entity created in a layer above the current one.
     */
    public static void verify(CompilationUnit ast) {
        List<String> layers = ObjectContainer.getInstance(LayerServiceImpl.class).getLayers();
        String currentLayer = LayerChainContext.getCurrentLayer();
        ast.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleType node) {
                String typeName = node.getName().getFullyQualifiedName();
                EntityType.stream().forEach(entityType -> LayeredMonitor.getEntityInfo(entityType, typeName).ifPresent(entity -> {
                    if (layers.indexOf(entity.get("createdLayer")) > layers.indexOf(currentLayer)) {
                        log.warn(String.format("当前层【%s】的代码引用了上层【%s】的实体【%s】", currentLayer, entity.get("createdLayer"), typeName));
                    }
                }));
                return true;
            }
        });
    }
}
