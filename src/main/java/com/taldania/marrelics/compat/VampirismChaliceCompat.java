/*
 * Connects the Inexhaustible Chalice to Vampirism. init puts handleDrink in the chalice's static
 * drink handler and registers this class's static @SubscribeEvent methods on the Forge bus, so
 * neither path works until init runs. A drink from a full chalice by a vampire player feeds blood,
 * empties the chalice through its NBT and, at chalice level 5 or higher, grants Blood Wrath. Each
 * player blood-drink event with a positive amount passes that amount to the first chalice in the
 * inventory. Four Vampirism chest tables also gain a pool that can roll the chalice.
 */
package com.taldania.marrelics.compat;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.config.ModConfig;
import com.taldania.marrelics.items.InexhaustibleChaliceItem;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModSounds;

import de.teamlapen.vampirism.api.VampirismAPI;
import de.teamlapen.vampirism.api.entity.player.vampire.IVampirePlayer;
import de.teamlapen.vampirism.api.event.BloodDrinkEvent;
import de.teamlapen.vampirism.entity.vampire.DrinkBloodContext;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class VampirismChaliceCompat {
    
    /**
     * Matched against the full namespace:path string of each loading table, so an entry must equal
     * ResourceLocation.toString() exactly; every other table, including other Vampirism chests, is
     * left alone.
     */
    private static final Set<String> VAMPIRE_LOOT_TABLES = Set.of(
            "vampirism:chests/vampire_hut",
            "vampirism:chests/vampire_altar",
            "vampirism:chests/crypt",
            "vampirism:chests/dungeon/vampire_dungeon"
    );

    public static void init() {
        InexhaustibleChaliceItem.drinkHandler = VampirismChaliceCompat::handleDrink;
        // Registering the class object means Forge picks up only static @SubscribeEvent methods,
        // which is why both handlers below are static.
        MinecraftForge.EVENT_BUS.register(VampirismChaliceCompat.class);
        
        MARRelicsMod.LOGGER.info("Vampirism compatibility for Inexhaustible Chalice initialized!");
    }

    /**
     * Returns success with the stack unchanged when level.m_5776_() holds. It returns failure for
     * a chalice that is not full, a player with no vampire data, or a vampire level of 0 or below.
     * In every other case it drinks, rewrites the chalice's NBT and returns success.
     */
    private static InteractionResultHolder<ItemStack> handleDrink(ItemStack stack, Player player, Level level) {
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Checked before any Vampirism lookup, so an empty chalice fails quietly, without the
        // not-vampire message.
        if (!InexhaustibleChaliceItem.isFull(stack)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        return VampirismAPI.getVampirePlayer(player).map(vampirePlayer -> {
            // Nothing is drunk and the NBT stays as it was, so the chalice remains full.
            if (vampirePlayer.getLevel() <= 0) {
                player.m_5661_(Component.m_237115_("message.marrelics.inexhaustible_chalice.not_vampire"), true);
                return InteractionResultHolder.m_19100_(stack);
            }

            int amount = InexhaustibleChaliceItem.getBloodAmount(stack);
            int cooldownSeconds = InexhaustibleChaliceItem.getCooldownSeconds(stack);

            // The stored amount is doubled, so a chalice storing 4 passes 8 to drinkBlood.
            int actualBlood = amount * 2;

            vampirePlayer.drinkBlood(actualBlood, 1.0f, false, new DrinkBloodContext(stack));

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.CHALICE_GULP.get(), SoundSource.PLAYERS, 1.0f, 1.0f);

            // Empty the chalice and schedule its refill
            CompoundTag nbt = stack.m_41784_();
            nbt.m_128379_("chalice_full", false);
            // Stored as an absolute tick: m_46467_() plus the cooldown at 20 ticks per second, so
            // a 30-second cooldown at tick 1000 stores 1600. The 20L literal keeps the product in
            // long arithmetic.
            nbt.m_128356_("chalice_refill_time", level.m_46467_() + (cooldownSeconds * 20L));
            nbt.m_128405_("CustomModelData", 1);

            Item item = stack.m_41720_();
            // The pattern binds chalice because getLevel is an instance method; a stack of any
            // other item skips wrath but still returns success.
            if (item instanceof InexhaustibleChaliceItem chalice) {
                if (chalice.getLevel(stack) >= 5) {
                    int wrathLevel = InexhaustibleChaliceItem.getWrathLevel(stack);
                    int wrathDuration = InexhaustibleChaliceItem.getWrathDuration(stack);

                    // Seconds become ticks, and the wrath level, counted from 1, becomes the
                    // zero-based amplifier: level 2 for 10 seconds gives amplifier 1 for 200
                    // ticks. The booleans are ambient off, particles on and icon on.
                    player.m_7292_(new MobEffectInstance(
                            ModEffects.BLOOD_WRATH.get(),
                            wrathDuration * 20,
                            wrathLevel - 1,
                            false,
                            true,
                            true
                    ));
                }
            }

            return InteractionResultHolder.m_19090_(stack);
        }).orElse(InteractionResultHolder.m_19100_(stack));
    }

    @SubscribeEvent
    public static void onBloodDrink(BloodDrinkEvent.PlayerDrinkBloodEvent event) {
        // The cast relies on the event type, which is the player variant of the blood-drink event.
        IVampirePlayer vampirePlayer = (IVampirePlayer) event.getVampire();
        Player player = vampirePlayer.getRepresentingPlayer();
        // Uses the same m_5776_ test as handleDrink, and returns before any chalice is touched.
        if (player.m_9236_().m_5776_()) return;

        int xpAmount = event.getAmount();
        // A zero or negative amount is ignored, so spreadExperience only ever sees positive
        // values.
        if (xpAmount <= 0) return;
        
        // Slots are scanned in index order and the loop breaks at the first chalice stack. With
        // two chalices, only the lower-indexed one gets the amount; with none, the event has no
        // effect.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            Item item = stack.m_41720_();
            if (!(item instanceof InexhaustibleChaliceItem chalice)) continue;

            chalice.spreadExperience(player, stack, xpAmount);
            break;
        }
    }

    @SubscribeEvent
    public static void onLootLoad(LootTableLoadEvent event) {
        // Read on each table load, so switching it off affects tables loaded afterwards, not those
        // already built.
        if (!ModConfig.ENABLE_RELIC_LOOT.get()) return;

        String tableName = event.getName().toString();
        if (!VAMPIRE_LOOT_TABLES.contains(tableName)) return;

        // Builds one pool for each matching table. It holds a single chalice entry with its count
        // fixed at 1, gated by a random-chance condition read from CHALICE_LOOT_CHANCE. At the
        // default 0.025, about one chest in forty gains a chalice; at 0, none does. The fixed name
        // keeps this pool apart from the table's own pools.
        LootPool pool = LootPool.m_79043_()
                .name("marrelics_inexhaustible_chalice")
                .m_165133_(ConstantValue.m_165692_(1.0f))
                .m_79076_(LootItem.m_79579_(ModItems.INEXHAUSTIBLE_CHALICE.get())
                        .m_79078_(SetItemCountFunction.m_165412_(ConstantValue.m_165692_(1.0f))))
                .m_79080_(LootItemRandomChanceCondition.m_81927_(ModConfig.CHALICE_LOOT_CHANCE.get().floatValue()))
                .m_79082_();

        event.getTable().addPool(pool);
    }
}
