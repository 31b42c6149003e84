package dravedor.gdt.util;

import org.eclipse.core.runtime.Platform;

/**
 * Reads the plug-in's preferences through Eclipse's preference service.
 */
public class PreferenceStoreUtil {

    /**
     * Whether the HQL check runs on reconcile; true when unset.
     */
    public static boolean isRealTimeCheck() {
        return Platform.getPreferencesService().getBoolean(Dravedor.PLUGIN_ID, "realTimeCheck", true, null);
    }
}
