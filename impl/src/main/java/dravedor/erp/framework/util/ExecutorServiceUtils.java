package dravedor.erp.framework.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on one shared background thread.
 */
public class ExecutorServiceUtils {

    private static ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dravedor-background");
        thread.setDaemon(true);
        return thread;
    });

    public static void submit(Runnable task) {
        executorService.submit(task);
    }
}
