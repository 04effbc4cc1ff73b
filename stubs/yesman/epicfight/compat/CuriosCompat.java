// SKELETON: stand-in not written yet.
package yesman.epicfight.compat;

public interface CuriosCompat {
    public interface EpicFightCurioRenderer {
    }
}
