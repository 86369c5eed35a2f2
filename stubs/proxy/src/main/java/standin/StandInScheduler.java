/*
 * Runs plugin tasks once or at a fixed rate on a shared pool, and tracks each task by id and owner
 * so that it can be cancelled by id, by task or by plugin.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the proxy's task scheduler, on a thread pool. A task that throws is logged and,
 * when repeating, runs again, as on the proxy.
 */
public class StandInScheduler implements TaskScheduler {
    private final StandInProxy proxy;
    /**
     * At most four tasks run at once, unlike BungeeCord, where each task has its own thread.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "StandInScheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    StandInScheduler(StandInProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        Task scheduled = new Task(owner, task);
        scheduled.future = executor.schedule(() -> {
            scheduled.runLogged();
            tasks.remove(scheduled.id);
        }, delay, unit);
        return scheduled;
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(owner, task);
        scheduled.future = executor.scheduleAtFixedRate(scheduled::runLogged, delay, period, unit);
        return scheduled;
    }

    @Override
    public void cancel(int id) {
        Task task = tasks.get(id);
        if (task != null) task.cancel();
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin owner) {
        int cancelled = 0;
        for (Task task : tasks.values()) {
            if (task.owner == owner) {
                task.cancel();
                cancelled++;
            }
        }
        return cancelled;
    }

    void shutdown() {
        executor.shutdownNow();
    }

    /**
     * This throws here, whereas BungeeCord returns an Unsafe that gives a plugin's executor
     * service.
     */
    @Override public TaskScheduler.Unsafe unsafe() { throw new UnsupportedOperationException(); }

    private final class Task implements ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable task;
        private volatile ScheduledFuture<?> future;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable task) {
            this.owner = owner;
            this.task = task;
            tasks.put(id, this);
        }

        void runLogged() {
            if (cancelled) return;
            try {
                task.run();
            } catch (Throwable t) {
                proxy.getLogger().log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " failed", t);
            }
        }

        @Override public int getId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public Runnable getTask() { return task; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            // A task that cancels itself on its first run may come before its future is set; the
            // flag stops it then.
            if (future != null) future.cancel(false);
        }
    }
}
