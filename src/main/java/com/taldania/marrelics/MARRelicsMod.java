/*
 * Sets up the mod once, when Forge constructs it, and hooks the rest of its life onto two buses.
 * The mod bus gets the deferred registers and the start-up listeners: common setup, entity
 * attributes and config loading. The game bus gets commands, server-stop cleanup and, on the
 * client only, a per-tick update. Common setup opens the network first, then queues the per-relic
 * configs to run later on the main thread, then starts compat for each optional mod that is
 * installed. The server-stop listener resets the static state of the relic handlers, so each world
 * starts fresh.
 */
package com.taldania.marrelics;

import com.mojang.logging.LogUtils;
import com.taldania.marrelics.client.ArcaneFlashClientState;
import com.taldania.marrelics.client.CrimsonGuardEFLayer;
import com.taldania.marrelics.client.MARRelicsConfigScreen;
import com.taldania.marrelics.client.ModKeyBindings;
import com.taldania.marrelics.client.NotYetDeadClientState;
import com.taldania.marrelics.commands.DoomCommands;
import com.taldania.marrelics.commands.RefreshCommands;
import com.taldania.marrelics.compat.BloodMagicCompat;
import com.taldania.marrelics.compat.EpicFightCompat;
import com.taldania.marrelics.compat.EpicFightScepter;
import com.taldania.marrelics.compat.IronSpellsCompat;
import com.taldania.marrelics.compat.TwilightForestCompat;
import com.taldania.marrelics.compat.VampirismChaliceCompat;
import com.taldania.marrelics.compat.WerewolvesLastPackCompat;
import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.config.ModConfigs;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.event.BloodGrimoireEventHandler;
import com.taldania.marrelics.event.BloodRapierEventHandler;
import com.taldania.marrelics.event.IllusionCapeEventHandler;
import com.taldania.marrelics.event.LastDaySpoolEventHandler;
import com.taldania.marrelics.event.LastPackVertebraEventHandler;
import com.taldania.marrelics.event.NotYetDeadRingEventHandler;
import com.taldania.marrelics.event.OblivionScepterEventHandler;
import com.taldania.marrelics.event.RimeGiantBracerEventHandler;
import com.taldania.marrelics.event.ShadowCopyEventHandler;
import com.taldania.marrelics.items.SethBladeCustody;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.network.packet.ImmuneBarStateS2CPacket;
import com.taldania.marrelics.network.packet.ManaBreakFlashS2CPacket;
import com.taldania.marrelics.registry.ModCreativeTabs;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModLootModifiers;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.registry.ModSounds;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * The class Forge constructs for "marrelics". Its constructor does the mod's own wiring: the
 * registers on the mod bus, both configs, common setup (network, per-relic configs, loot rules,
 * compat), entity attributes, the client-only parts, commands and the server-stop cleanup. The
 * handlers marked with @Mod.EventBusSubscriber register themselves.
 */
@Mod(MARRelicsMod.MOD_ID)
public class MARRelicsMod {
    public static final String MOD_ID = "marrelics";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MARRelicsMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Each deferred register is attached here, during construction, so its entries are created
        // when the mod bus fires the registry events; attaching any later would miss those events.
        ModItems.ITEMS.register(modBus);
        ModEffects.EFFECTS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModParticles.PARTICLES.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        ModCreativeTabs.CREATIVE_TABS.register(modBus);
        ModLootModifiers.LOOT_MODIFIERS.register(modBus);

        // The own config.ModConfig shares its simple name with Forge's, so it is spelt out.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, com.taldania.marrelics.config.ModConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        modBus.addListener(this::commonSetup);
        modBus.addListener(this::registerAttributes);
        // Loading and Reloading both re-apply the loot rules, so an edit to the config file while
        // the game runs takes effect without a restart.
        modBus.addListener((ModConfigEvent.Loading event) -> ModConfigs.applyLootRules());
        modBus.addListener((ModConfigEvent.Reloading event) -> ModConfigs.applyLootRules());

        // The Epic Fight hooks are registered only when that mod is present.
        if (ModList.get().isLoaded("epicfight")) {
            EpicFightCompat.register(modBus);
            EpicFightScepter.register(modBus);
        }

        // The nested supplier is evaluated only on the client, so the Client class is never
        // reached on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.init(modBus));

        // These go on the game bus rather than the mod bus, because command registration and
        // server stop are game events.
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::serverStopped);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // The packet channel is registered straight away, while the per-relic configs below are
        // queued with enqueueWork and run later on the main thread.
        ModNetwork.register();
        // Items exist by now; the relic configs and the loot rules read them.
        event.enqueueWork(ModConfigs::register);

        // Each compat is started on its own check, so any mix of these mods may be installed.
        if (ModList.get().isLoaded("bloodmagic")) BloodMagicCompat.init();
        if (ModList.get().isLoaded("irons_spellbooks")) IronSpellsCompat.init();
        if (ModList.get().isLoaded("vampirism")) VampirismChaliceCompat.init();
        if (ModList.get().isLoaded("werewolves")) WerewolvesLastPackCompat.init();
        if (ModList.get().isLoaded("twilightforest")) TwilightForestCompat.init();
    }

    private void registerAttributes(EntityAttributeCreationEvent event) {
        // Each of the mod's living entity types needs its attributes supplied here; without them
        // the illusion and shadow entities cannot be created.
        event.put(ModEntities.ILLUSION.get(), IllusionEntity.createAttributes());
        event.put(ModEntities.SHADOW.get(), ShadowEntity.createAttributes());
    }

    private void registerCommands(RegisterCommandsEvent event) {
        // This runs whenever a server builds its command dispatcher, so both command trees are
        // added again for every world.
        DoomCommands.register(event.getDispatcher());
        RefreshCommands.register(event.getDispatcher());
    }

    /** Server-side state is static, so it is dropped when the server stops (and a new world starts clean). */
    private void serverStopped(ServerStoppedEvent event) {
        // Each call resets one handler's static state. A handler or custody class that keeps
        // server state needs its own line here, or that state carries into the next world, for
        // example after ExampleHost's Game.stop.
        BloodGrimoireEventHandler.clearServerState();
        BloodRapierEventHandler.clearServerState();
        IllusionCapeEventHandler.clearServerState();
        LastDaySpoolEventHandler.clearServerState();
        LastPackVertebraEventHandler.clearServerState();
        NotYetDeadRingEventHandler.clearServerState();
        OblivionScepterEventHandler.clearServerState();
        RimeGiantBracerEventHandler.clearServerState();
        ShadowCopyEventHandler.clearServerState();
        SethBladeCustody.clearServerState();
    }

    /** Client-only wiring; reached through DistExecutor so a dedicated server never loads it. */
    private static final class Client {
        static void init(IEventBus modBus) {
            // Gives the mods list a config button that opens MARRelicsConfigScreen, with the
            // screen it came from as the parent to return to.
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new MARRelicsConfigScreen(parent)));
            if (ModList.get().isLoaded("epicfight")) {
                // Added only with Epic Fight present, matching the Epic Fight hooks in the
                // constructor.
                CrimsonGuardEFLayer.registerAddHandler(modBus);
            }
            MinecraftForge.EVENT_BUS.addListener(Client::onClientTick);
        }

        private static void onClientTick(TickEvent.ClientTickEvent event) {
            // ClientTickEvent fires in both the START and END phases of each tick. Keeping only
            // END makes every state below advance once per client tick; without the check, every
            // timer would run twice as fast.
            if (event.phase != TickEvent.Phase.END) return;
            ModKeyBindings.tick();
            NotYetDeadClientState.tick();
            ArcaneFlashClientState.tick();
            ManaBreakFlashS2CPacket.tick();
            ImmuneBarStateS2CPacket.tick();
        }
    }
}
