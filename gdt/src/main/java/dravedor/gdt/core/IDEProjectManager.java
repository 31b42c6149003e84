/*
 * Declares the operations an IDE project manager offers: creating and deploying layers, solutions
 * and solution plugins, creating extensions, configuring the user library and source directories,
 * and refreshing projects named by layer.
 */
package dravedor.gdt.core;

import java.util.List;

public interface IDEProjectManager {

    void createLayer(String layerFullName);

    void createSolution(String solutionFullName);

    void createSolutionPlugin(String solutionFullName, String pluginFullName);

    void createExtension(String extensionName);

    void deploymentLayer(String layerFullName);

    void deploymentSolution(String solutionFullName);

    void deploymentSolutionPlugin(String solutionFullName, String pluginFullName);

    List<String> configureUserLibrary();

    void configureSourceDir();

    void refreshProject(String... layerFullNames);

}
