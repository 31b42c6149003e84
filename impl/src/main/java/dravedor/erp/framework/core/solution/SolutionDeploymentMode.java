package dravedor.erp.framework.core.solution;

public enum SolutionDeploymentMode {
    Source, Package
}
