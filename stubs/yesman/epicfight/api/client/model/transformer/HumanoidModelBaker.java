// SKELETON: stand-in not written yet.
package yesman.epicfight.api.client.model.transformer;

public class HumanoidModelBaker {
}
