// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.utils.math;

/** A mutable int pair (e.g. block and sky light). */
public class Vec2i {
    public int x;
    public int y;

    public Vec2i(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
