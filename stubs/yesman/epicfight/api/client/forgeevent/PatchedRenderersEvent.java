// SKELETON: stand-in not written yet.
package yesman.epicfight.api.client.forgeevent;

public class PatchedRenderersEvent {
    public static class Add {
    }
    public static class Modify {
    }
}
