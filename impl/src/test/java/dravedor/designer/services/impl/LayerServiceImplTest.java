package dravedor.designer.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayerServiceImplTest {

    @TempDir
    Path dravedorDir;

    Path layers;

    LayerServiceImpl service = new LayerServiceImpl();

    static final String ORDER = "<Table id='a.b.Order' name='Order' createdLayer='app' modifiedLayer='app' version='1' nextInnerId='3'>"
            + "<Field innerId='1' name='no'/><Field innerId='2' name='qty'/></Table>";

    static final String PLUGIN_ORDER = "<Table id='a.b.Order' name='Order' createdLayer='app' modifiedLayer='plg' version='2' nextInnerId='4'>"
            + "<Field innerId='2' name='quantity'/><Field innerId='3' name='price'/><ModifiedBy>bob</ModifiedBy></Table>";

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("dravedor.dir", dravedorDir.toString());
        layers = dravedorDir.resolve("Project\\Server\\DravedorERP\\WEB-INF\\layers");
        writeLayers("<layer name='sys' deploymentMode='Package'/><layer name='ent' deploymentMode='Source'/>"
                + "<layer name='app' deploymentMode='Source'><solution name='a.b' deploymentMode='Source'/>"
                + "<solution name='c.d' deploymentMode='Source'/><solution name='e.f' deploymentMode='Package'/></layer>"
                + "<layer name='plg' deploymentMode='Source'><plugin name='p1' solution='a.b' deploymentMode='Source'/>"
                + "<plugin name='p2' solution='a.b' deploymentMode='Source'/><plugin name='p3' solution='c.d' deploymentMode='Package'/></layer>"
                + "<layer name='ext' deploymentMode='Source'><extension solution='c.d' deploymentMode='Source'/></layer>");
        write("sys/model/got/tables/User.xml", "<Table id='sys.User' name='User' createdLayer='sys' modifiedLayer='sys'/>");
        write("app/a.b/model/got/tables/Order.xml", ORDER);
        LayerChainContext.switchLayerChainEditNode(null, null, null, null);
    }

    void writeLayers(String chain) throws Exception {
        write("layers.xml", "<layers>" + chain + "</layers>");
    }

    Path write(String path, String xml) throws Exception {
        Path file = layers.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, xml);
    }

    @Test
    void editScopeDefaultsToTopAndSwitches() {
        assertEquals("ext", service.getCurrentLayer());
        service.switchEditScope("app", "a.b", null, "u1");
        assertEquals(List.of("app", "a.b", "u1"), List.of(service.getCurrentLayer(), service.getCurrentSolutionName(), service.getCuurentUserId()));
        assertNull(service.getCurrentSolutionPluginName());
        assertTrue(ObjectContainer.getInstance(GOTManager.class).getEntitys().containsKey("a.b.Order"));
    }

    @Test
    void layersRunFromRootUpward() {
        assertEquals(List.of("sys", "ent", "app", "plg", "ext"), service.getLayers());
    }

    @Test
    void createdLayerGoesOnTopAndRecycledLayerComesBack() {
        service.createLayer("ns", "iny", "Top", true);
        assertEquals("iny", service.getLayers().get(5));
        assertTrue(Files.isDirectory(layers.resolve("iny/model/got")));

        LayerDefination recycled = (LayerDefination) service.recycleLayer("iny");
        assertEquals("ext", recycled.getLowerLayer());
        assertFalse(service.getLayers().contains("iny"));
        assertNull(service.recycleLayer("iny"));
    }

    @Test
    void packLayerZipsTheLayerAndWithMultiLayerThoseBelow() throws Exception {
        write("plg/a.b/p1/model/got/tables/Order.xml", PLUGIN_ORDER);
        service.packLayer("app", "1", false);
        try (ZipFile zip = new ZipFile(layers.resolve("app_1.zip").toFile())) {
            assertEquals(List.of("app/a.b/model/got/tables/Order.xml"), zip.stream().map(e -> e.getName()).toList());
        }
        service.packLayer("app", "2", true);
        try (ZipFile zip = new ZipFile(layers.resolve("app_2.zip").toFile())) {
            assertEquals(2, zip.size());
            assertNotNull(zip.getEntry("sys/model/got/tables/User.xml"));
        }
    }

    @Test
    void editableLayersRunDownFromTheCurrentLayer() {
        assertEquals(List.of("ext", "plg", "app", "ent"), service.getCanEditLayerList());
        service.switchEditScope("app", null, null, null);
        assertEquals(List.of("app", "ent"), service.getCanEditLayerList());
    }

    @Test
    void editableSolutionsPluginsAndExtensions() {
        assertEquals(List.of("a.b"), service.getCanEditSolutionList());
        assertEquals(List.of("a.b"), service.getSolutionListForSourcePlugin());
        assertEquals(List.of("p1", "p2"), service.getCanEditSolutionPluginList("a.b"));
        assertEquals(List.of(), service.getCanEditSolutionPluginList("c.d"));
        assertEquals(List.of("c.d"), service.getCanEditExtensionList());
    }

    @Test
    void withoutAppPlgOrExtLayersTheListsAreEmpty() throws Exception {
        writeLayers("<layer name='sys' deploymentMode='Source'/>");
        assertEquals(List.of("sys"), service.getCanEditLayerList());
        assertTrue(service.getCanEditSolutionList().isEmpty());
        assertTrue(service.getSolutionListForSourcePlugin().isEmpty());
        assertTrue(service.getCanEditSolutionPluginList("a.b").isEmpty());
        assertTrue(service.getCanEditExtensionList().isEmpty());
    }

    @Test
    void switchingToAPluginMergesItsEntitiesAndWritesThemBack() throws Exception {
        Path pluginFile = write("plg/a.b/p1/model/got/tables/Order.xml", PLUGIN_ORDER);
        write("plg/a.b/p1/model/got/tables/Lost.xml", "<Table id='a.b.Lost' name='Lost' createdLayer='app' modifiedLayer='plg'/>");
        write("plg/a.b/p1/model/got/tables/Extra.xml", "<Table id='p1.Extra' name='Extra' createdLayer='plg' modifiedLayer='plg'/>");

        service.switchEditScope("plg", "a.b", "p1", "u1");

        Element order = ObjectContainer.getInstance(GOTManager.class).getEntitys().get("a.b.Order");
        assertEquals(List.of("no", "quantity", "price"), order.elements("Field").stream().map(f -> f.attributeValue("name")).toList());
        assertEquals("bob", order.elementText("ModifiedBy"));
        assertEquals("2", order.attributeValue("version"));
        assertTrue(ObjectContainer.getInstance(GOTManager.class).getEntitys().containsKey("p1.Extra"));
        assertFalse(ObjectContainer.getInstance(GOTManager.class).getEntitys().containsKey("a.b.Lost"));
        assertTrue(Files.readString(pluginFile).contains("name=\"no\""));
    }

    @Test
    void aPackagePluginWritesNothingBack() throws Exception {
        writeLayers("<layer name='app' deploymentMode='Source'><solution name='a.b' deploymentMode='Source'/></layer>"
                + "<layer name='plg' deploymentMode='Source'><plugin name='p1' solution='a.b' deploymentMode='Package'/></layer>");
        File pluginFile = write("plg/a.b/p1/model/got/tables/Order.xml", PLUGIN_ORDER).toFile();

        service.switchEditScope("plg", "a.b", "p1", "u1");

        assertEquals(3, ObjectContainer.getInstance(GOTManager.class).getEntitys().get("a.b.Order").elements("Field").size());
        assertEquals(PLUGIN_ORDER, Files.readString(pluginFile.toPath()));
    }
}
