// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** A setup event whose handlers may queue work to run on the main thread once they all ran. */
public class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    /** Queues work for after the event (run in order by the loader). */
    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        synchronized (work) {
            work.add(runnable);
            futures.add(future);
        }
        return future;
    }

    // host: runs the queued work in order (the loader calls it after posting the event).
    public void runEnqueuedWork() {
        for (int i = 0; ; i++) {
            Runnable next;
            CompletableFuture<Void> future;
            synchronized (work) {
                if (i >= work.size()) return;
                next = work.get(i);
                future = futures.get(i);
            }
            try {
                next.run();
                future.complete(null);
            } catch (RuntimeException | Error e) {
                future.completeExceptionally(e);
                throw e;
            }
        }
    }
}
