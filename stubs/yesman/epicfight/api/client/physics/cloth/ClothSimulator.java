// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.physics.cloth;

/** Epic Fight's cloth physics. */
public class ClothSimulator {
    /** A simulated cloth. */
    public static class ClothObject {
        /** One part of a cloth. */
        public static class ClothPart {
            /** What a constraint list keeps. */
            public enum ConstraintType {
                /** Keeps the rest shape. */
                SHAPING,
                /** Keeps edge lengths. */
                STRETCHING
            }
        }
    }
}
