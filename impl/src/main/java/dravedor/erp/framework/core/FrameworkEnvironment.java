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
     * Built as LayeredMonitor.start() builds it, so the monitor watches the folder read here.
     */
    public static File getLayersDir() {
        return new File(getDravedorDir(), "Project\\Server\\DravedorERP\\WEB-INF\\layers");
    }
}
