// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.eventbus.api;

/** Base of every event posted on a bus: a cancel flag and a result that handlers may set. */
public class Event {
    private boolean canceled;
    private Result result = Result.DEFAULT;

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Forge throws for non-cancelable events; this never throws.
     */
    public void setCanceled(boolean cancel) {
        canceled = cancel;
    }

    // host: read by the stand-ins that post an event with a result (e.g. MobEffectEvent.Applicable).
    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    /** What a handler decided for an event that asks for a result. */
    public enum Result {
        DENY,
        // host: a handler allows what the poster asks (read by the posters).
        ALLOW,
        // host: the result before any handler set one.
        DEFAULT
    }
}
