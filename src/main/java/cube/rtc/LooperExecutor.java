/*
 * Runs tasks one at a time, in the order they are submitted, on a single thread that can be
 * started and stopped. Tasks submitted while stopped are dropped with a warning. Stopping lets
 * queued tasks finish. Starting again after a stop creates a fresh thread.
 */
package cube.rtc;

import cube.utils.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在单一线程上按顺序执行任务。停止前已提交的任务仍会执行。
 */
class LooperExecutor implements Executor {

    private ExecutorService executor = null;

    public synchronized void requestStart() {
        if (null == executor) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void requestStop() {
        if (null != executor) {
            executor.shutdown();
            executor = null;
        }
    }

    @Override
    public synchronized void execute(Runnable task) {
        if (null == executor) {
            Log.w("LooperExecutor", "Executor is not running, task dropped");
            return;
        }
        executor.execute(task);
    }
}
