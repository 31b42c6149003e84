package dravedor.erp.framework.core.plugin;

public enum SolutionPluginDeploymentMode {
    Source, Package
}
