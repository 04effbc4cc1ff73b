// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;

/** The value kinds a synched entity data slot can hold. */
public class EntityDataSerializers {
    /**
     * Markers only; vanilla ones also write, read and copy.
     */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {}; // INT
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() {}; // FLOAT
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() {}; // STRING
    public static final EntityDataSerializer<ItemStack> f_135033_ = new EntityDataSerializer<>() {}; // ITEM_STACK
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() {}; // BOOLEAN
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = new EntityDataSerializer<>() {}; // OPTIONAL_UUID
    public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>() {}; // LONG
}
