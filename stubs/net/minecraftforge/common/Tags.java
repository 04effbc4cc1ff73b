// SKELETON: stand-in not written yet.
package net.minecraftforge.common;

public class Tags {
    public static class EntityTypes {
    }
}
