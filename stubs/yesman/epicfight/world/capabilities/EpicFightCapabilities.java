// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * Finds an entity's patch. A patch is made on first request: from the provider registered for the
 * entity's type (EntityPatchRegistryEvent), and for players the player patches.
 */
public class EpicFightCapabilities {
    private static final Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> PROVIDERS = new ConcurrentHashMap<>();
    /**
     * Epic Fight attaches patches as Forge capabilities. Here they sit in a weak map, so a patch
     * lasts only while its entity is reachable.
     */
    private static final Map<Entity, EntityPatch<?>> PATCHES = new WeakHashMap<>();

    /** The entity's patch if it is a {@code type}, else null. */
    @SuppressWarnings("unchecked")
    public static <T> T getEntityPatch(Entity entity, Class<T> type) {
        if (entity == null) {
            return null;
        }
        EntityPatch<?> patch;
        synchronized (PATCHES) {
            patch = PATCHES.get(entity);
            if (patch == null) {
                patch = create(entity);
                if (patch != null) {
                    PATCHES.put(entity, patch);
                }
            }
        }
        return type.isInstance(patch) ? (T) patch : null;
    }

    // Adds the patch providers that mods registered (called by EpicFightMod.load).
    public static void registerPatchProviders(Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> providers) {
        PROVIDERS.putAll(providers);
    }

    // Ticks the living patches of one side: motion, then animator (called on the server and client ticks).
    public static void tickPatches(boolean clientSide) {
        List<LivingEntityPatch<?>> patches = new ArrayList<>();
        synchronized (PATCHES) {
            for (EntityPatch<?> patch : PATCHES.values()) {
                if (patch instanceof LivingEntityPatch<?> living && !living.getOriginal().m_213877_()
                        && living.getOriginal().m_9236_().f_46443_ == clientSide) {
                    patches.add(living);
                }
            }
        }
        for (LivingEntityPatch<?> patch : patches) {
            patch.updateMotion(clientSide);
            patch.getClientAnimator().tick(patch, clientSide);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EntityPatch<?> create(Entity entity) {
        Function<Entity, Supplier<EntityPatch<?>>> provider = PROVIDERS.get(entity.m_6095_());
        EntityPatch patch;
        if (provider != null) {
            patch = provider.apply(entity).get();
        } else if (entity instanceof LocalPlayer) {
            patch = new LocalPlayerPatch();
        } else if (entity instanceof AbstractClientPlayer) {
            patch = new AbstractClientPlayerPatch<>();
        } else if (entity instanceof Player) {
            patch = new PlayerPatch<>();
        } else {
            return null;
        }
        patch.onConstructed(entity);
        return patch;
    }
}
