// SKELETON: stand-in not written yet.
package yesman.epicfight.api.client.model;

public class VertexBuilder {
}
