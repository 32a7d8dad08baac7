// Stand-in for the vendor's background pool (miui.provider.yellowpage.utils): runs the tasks on a few shared threads.
package miui.provider.yellowpage.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
