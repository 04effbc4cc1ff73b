// SKELETON: stand-in not written yet.
package yesman.epicfight.api.client.physics.cloth;

public class ClothSimulator {
    public static class ClothObject {
        public static class ClothPart {
            public static class ConstraintType {
            }
        }
    }
}
