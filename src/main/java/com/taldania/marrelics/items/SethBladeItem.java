package com.taldania.marrelics.items;

import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModItems;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The Blade of Seth: one blade per world, placed once in desert pyramid loot. Each stack carries
 * the world's blade id and the generation it was forged in; {@link SethBladeCustody} judges every
 * copy by them, so forgeries crumble and a lost blade reforms in the sands. This class keeps those
 * two stack values and wires the custody into the game: the holder's inventory tick, the server
 * tick, deaths and loose item drops. The finder's eyes burn while the awakening ritual plays.
 */
public class SethBladeItem extends RelicItem implements ICurioItem {

    /**
     * NBT keys on the stack; renaming either one makes existing blades read as unstamped.
     */
    private static final String TAG_BLADE_ID = "seth_blade_id";
    private static final String TAG_GENERATION = "seth_blade_generation";

    public SethBladeItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // The blade has no ability of its own, and no chest loot: SethBladeLootModifier places it.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .build())
                .leveling(new LevelingData(100, 10, 100))
                .loot(LootData.builder()
                        .build())
                .build();
    }

    /** The world's blade id stamped on this stack, or null before it was first claimed. */
    @Nullable
    public static UUID getBladeId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag and a stack with a tag but no id both read as null.
        return tag != null && tag.m_128403_(TAG_BLADE_ID) ? tag.m_128342_(TAG_BLADE_ID) : null;
    }

    public static void setBladeId(ItemStack stack, UUID id) {
        // Creates the stack's tag when it has none, so the first stamp works on a bare stack.
        stack.m_41784_().m_128362_(TAG_BLADE_ID, id);
    }

    /** Generation the stack was forged in; 0 for a stack never stamped. */
    public static int getGeneration(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing key reads as 0, so generation 0 cannot be told apart from a stack never
        // stamped.
        return tag == null ? 0 : tag.m_128451_(TAG_GENERATION);
    }

    public static void setGeneration(ItemStack stack, int generation) {
        stack.m_41784_().m_128405_(TAG_GENERATION, generation);
    }

    /**
     * Every blade in a player's inventory is checked on the server each tick; the first claim in
     * the world also lights the finder's eyes.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // Only server players are checked; client ticks and other holders are skipped.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Read before verifying, because the check may claim the blade; reading after would never
        // see the first claim.
        boolean wasFound = SethBladeWorldData.get(serverLevel).isFound();
        // verifyCarried runs on every tick whatever the found state; only the first claim lights
        // the eyes.
        if (SethBladeCustody.verifyCarried(player, stack) && !wasFound) {
            Events.lightEyes(player);
        }
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /** The blade's world hooks, registered on the Forge bus. */
    @Mod.EventBusSubscriber(modid = "marrelics")
    public static final class Events {

        /** Players whose eyes burn, to the server tick they go out on. */
        private static final Map<UUID, Integer> EYES = new ConcurrentHashMap<>();

        private Events() {
        }

        static void lightEyes(ServerPlayer player) {
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            // The expiry is an absolute server tick: lit at tick 1000 with EYE_TICKS of 200, they
            // go out at tick 1200. Lighting again overwrites it.
            EYES.put(player.m_20148_(), server.m_129921_() + SethBladeCustody.EYE_TICKS);
            ModNetwork.sendSethEyeState(player, true);
        }

        /** The guard, the awakening ritual and the eyes run on the server tick. */
        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Runs once per tick, in the END phase only.
            if (event.phase != TickEvent.Phase.END) return;
            MinecraftServer server = event.getServer();
            SethBladeCustody.tickRitual(server);
            SethBladeCustody.guard(server);

            Iterator<Map.Entry<UUID, Integer>> it = EYES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> entry = it.next();
                // Entries not yet due stay; due ones are removed through the iterator while
                // walking the map.
                if (server.m_129921_() < entry.getValue()) continue;
                it.remove();
                // A player who has left is still dropped from the map, just with no packet sent.
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                if (player != null) ModNetwork.sendSethEyeState(player, false);
            }
        }

        /**
         * A loose blade never lies in the world: the current one goes back to the sands, a stale one
         * is dropped, and either way the item entity is refused.
         */
        @SubscribeEvent
        public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            if (!(event.getEntity() instanceof ItemEntity item)) return;
            ItemStack stack = item.m_32055_();
            // Only blade item entities are judged; every other drop passes untouched.
            if (!stack.m_150930_(ModItems.SETH_BLADE.get())) return;
            if (SethBladeCustody.interceptLooseItem(level, stack)) {
                // Cancelling the join keeps the item entity out of the world.
                event.setCanceled(true);
            }
        }

        /** A carrier who dies loses the blade to the sands instead of dropping it. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onDeath(LivingDeathEvent event) {
            if (!(event.getEntity() instanceof Player player)) return;
            if (!(player.m_9236_() instanceof ServerLevel level)) return;
            ItemStack blade = SethBladeCustody.takeFrom(player);
            // An empty stack means the player carried no blade.
            if (blade.m_41619_()) return;
            SethBladeWorldData data = SethBladeWorldData.get(level);
            // A stale copy simply vanishes; only the current blade is planted again.
            if (!data.isFound() || SethBladeCustody.isCurrent(data, blade)) {
                SethBladeCustody.returnToSands(level, blade, player);
            }
        }

        /** A player who comes into view with burning eyes is shown them. */
        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
            if (!(event.getTarget() instanceof Player target)) return;
            // Nothing is sent for a player without burning eyes; the viewer learns of the lit
            // state only.
            if (EYES.containsKey(target.m_20148_())) {
                ModNetwork.sendSethEyeStateToViewer(viewer, target.m_20148_(), true);
            }
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // The map is static and would outlive the server; clearing it keeps old expiry ticks
            // from carrying into the next world.
            EYES.clear();
        }
    }
}
