package dravedor.erp.framework.core;

import java.io.File;

/**
 * The framework's folders, named by system property dravedor.dir.
 */
public class FrameworkEnvironment {

    public static File getDravedorDir() {
        return new File(System.getProperty("dravedor.dir"));
    }

    /**
     * The layers folder, which LayeredMonitor watches and the layer service reads.
     */
    public static File getLayersDir() {
        return new File(getDravedorDir(), "Project\\Server\\DravedorERP\\WEB-INF\\layers");
    }
}
