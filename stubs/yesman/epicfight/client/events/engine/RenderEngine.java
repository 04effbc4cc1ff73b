// SKELETON: stand-in not written yet.
package yesman.epicfight.client.events.engine;

public class RenderEngine {
}
