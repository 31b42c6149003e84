package dravedor.gdt.util;

/**
 * The plug-in's ids.
 */
public class Dravedor {

    public static final String PLUGIN_ID = "dravedor.gdt";

    /** The marker type that plugin.xml declares for HQL syntax errors. */
    public static final String HQL_MARKER_ID = PLUGIN_ID + ".hqlproblem";
}
