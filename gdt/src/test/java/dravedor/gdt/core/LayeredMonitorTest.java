/*
 * Integration tests for LayeredMonitor on a temporary framework folder. Before each test
 * dravedor.dir points at a temp dir, a two-layer layers.xml and an Order table in the top layer
 * are written, the monitor is started and the test waits until the monitor's cache shows Order.
 * Tests then change files and poll with await, since the monitor reacts asynchronously. The second
 * test also runs CodeVerify on parsed source and captures its log warnings.
 */
package dravedor.gdt.core;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.designer.core.LayerChainContext;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.code.CodeVerify;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayeredMonitorTest {

    @TempDir
    Path dravedorDir;

    Path layers;

    @BeforeEach
    void start() throws Exception {
        // FrameworkEnvironment reads this property on every call, so it must be set before the
        // monitor starts.
        System.setProperty("dravedor.dir", dravedorDir.toString());
        // The same relative path that FrameworkEnvironment.getLayersDir uses.
        layers = dravedorDir.resolve("Project\\Server\\DravedorERP\\WEB-INF\\layers");
        // sys comes first, so it is the root (bottom) layer and ent is the top.
        write("layers.xml", "<layers><layer name='sys' deploymentMode='Package'/><layer name='ent' deploymentMode='Source'/></layers>");
        write("ent/model/got/tables/Order.xml", "<Table id='ent.Order' name='Order' createdLayer='ent' modifiedLayer='ent'/>");
        // A null layer makes the top layer, ent, the current one.
        LayerChainContext.switchLayerChainEditNode(null, null, null, null);
        LayeredMonitor.start();
        await(() -> LayeredMonitor.getEntityInfo(EntityType.Table, "Order").isPresent());
    }

    @AfterEach
    void stop() {
        LayeredMonitor.stop();
    }

    Path write(String path, String xml) throws Exception {
        Path file = layers.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, xml);
    }

    /**
     * Up to 100 checks 100 ms apart, about ten seconds, before failing.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    @Test
    void aNewEntityIsCachedAndPromotedAndADeletedOneLeavesTheCache() throws Exception {
        // User is created in sys but modified in ent; the test expects the monitor to write a copy
        // into ent's tables folder.
        Path created = write("sys/model/got/tables/User.xml", "<Table id='sys.User' name='User' createdLayer='sys' modifiedLayer='ent'/>");
        Path promoted = layers.resolve("ent/model/got/tables/User.xml");
        await(() -> Files.exists(promoted));
        // The cached entry keeps the createdLayer from the entity, sys, not the folder of the
        // copy.
        assertEquals("sys", LayeredMonitor.getEntityInfo(EntityType.Table, "User").get().get("createdLayer"));

        // With both files deleted, the cached User entry is expected to go.
        Files.delete(promoted);
        Files.delete(created);
        await(() -> LayeredMonitor.getEntityInfo(EntityType.Table, "User").isEmpty());
    }

    @Test
    void codeVerifyWarnsOnAnUpperLayersEntityOnly() throws Exception {
        write("sys/model/got/tables/User.xml", "<Table id='sys.User' name='User' createdLayer='sys' modifiedLayer='sys'/>");
        await(() -> LayeredMonitor.getEntityInfo(EntityType.Table, "User").isPresent());
        List<String> warnings = new ArrayList<>();
        // Collects every message logged through CodeVerify's logger.
        Logger.getLogger(CodeVerify.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                warnings.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        // The cache of the last poll, made with the top layer current, is what the editor sees.
        LayeredMonitor.stop();
        // sys is index 0 and ent index 1: Order, created in ent, gives 1 > 0 and a warning; User,
        // created in sys, gives 0 > 0 and none.
        LayerChainContext.switchLayerChainEditNode("sys", null, null, null);
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        // The field types Order and User are SimpleType nodes that CodeVerify visits.
        parser.setSource("class Dao { Order order; User user; }".toCharArray());

        CodeVerify.verify((CompilationUnit) parser.createAST(null));

        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("Order") && warnings.get(0).contains("ent"));
    }
}
