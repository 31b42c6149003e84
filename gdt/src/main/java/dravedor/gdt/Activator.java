package dravedor.gdt;

import dravedor.gdt.core.LayeredMonitor;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: the layers monitor starts and stops with the plug-in.
 */
public class Activator extends AbstractUIPlugin {

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        LayeredMonitor.start();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LayeredMonitor.stop();
        super.stop(context);
    }
}
