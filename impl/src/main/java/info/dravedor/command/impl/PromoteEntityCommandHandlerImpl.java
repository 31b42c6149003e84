package info.dravedor.command.impl;

import dravedor.designer.core.LayerChainContext;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import info.dravedor.command.Command;
import info.dravedor.command.CommandHandler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Promotes an entity into a layer: copies the entity's file that GOTLocator finds into that layer's
 * folder of the current edit scope, unless the layer has the file already.
 */
public class PromoteEntityCommandHandlerImpl implements CommandHandler {

    private static Logger log = Logger.getLogger(PromoteEntityCommandHandlerImpl.class);

    @Override
    public void handle(Command command) {
        EntityType entityType = EntityType.valueOf(command.getCommandArg("entityType"));
        String entityName = command.getCommandArg("entityName");
        String layerName = command.getCommandArg("layerName");

        String layerPath = layerName;
        if ("app".equals(layerName) || "ext".equals(layerName)) {
            layerPath = layerName + "/" + LayerChainContext.getCurrentSolutionName();
        } else if ("plg".equals(layerName)) {
            layerPath = "plg/" + LayerChainContext.getCurrentSolutionName() + "/" + LayerChainContext.getCurrentSolutionPluginName();
        }
        File target = new File(FrameworkEnvironment.getLayersDir(),
                layerPath + "/model/got/" + entityType.getFolderName() + "/" + entityName + ".xml");
        if (target.exists()) {
            return;
        }

        File entityFile = ObjectContainer.getInstance(GOTLocator.class).getEntityFile(entityType, entityName);
        try {
            target.getParentFile().mkdirs();
            Files.copy(entityFile.toPath(), target.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.info(String.format("提升实体【%s %s】到层【%s】", entityType, entityName, layerName));
    }
}
