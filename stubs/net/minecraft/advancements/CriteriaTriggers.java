// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.UsedTotemTrigger;

/** The advancement triggers the mod fires. */
public class CriteriaTriggers {
    public static final UsedTotemTrigger f_10551_ = new UsedTotemTrigger(); // USED_TOTEM
}
