package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs submitted tasks on a fixed number of background threads. After cancelAll the scheduler
 * drops the waiting tasks and takes no more; callers make a new one.
 */
public class RequestScheduler {
    private final ExecutorService executor;

    public RequestScheduler(int threads) {
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RequestScheduler");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
    }

    public void submit(Runnable task) {
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    public void cancelAll() {
        executor.shutdownNow();
    }
}
