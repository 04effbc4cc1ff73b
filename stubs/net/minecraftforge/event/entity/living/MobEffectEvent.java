// SKELETON: stand-in not written yet.
package net.minecraftforge.event.entity.living;

public class MobEffectEvent {
    public static class Applicable {
    }
    public static class Expired {
    }
    public static class Remove {
    }
}
