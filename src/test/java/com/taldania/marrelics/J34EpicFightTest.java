/*
 * Runs the Epic Fight integration inside TestKit.withMods with "epicfight", after loadEpicFight
 * has put the mod's handlers and Epic Fight itself on the active mod bus. The first test checks
 * that illusions and shadows get their own patch classes and that the scepter preset exists. It
 * then checks that playFire returns false until the player's patch is in Epic Fight mode, after
 * which fire, eclipse and dash play and are recorded in that order. The second test drives the
 * EpicFightCompat helpers on an illusion's patch, then calls them on a plain foe, which has no
 * patch and must not gain one.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.CrimsonGuardEFLayer;
import com.taldania.marrelics.compat.EpicFightCompat;
import com.taldania.marrelics.compat.EpicFightRing;
import com.taldania.marrelics.compat.EpicFightScepter;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.IllusionEntityPatch;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.ShadowEntityPatch;
import com.taldania.marrelics.registry.ModEntities;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.Test;

import yesman.epicfight.main.EpicFightMod;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.damagesource.StunType;

/**
 * J34: with Epic Fight loaded, illusions and shadows get their patches, and the scepter's fire and
 * eclipse and the ring's dash play as Epic Fight animations for a player in Epic Fight mode.
 */
class J34EpicFightTest extends ModTestBase {

    /**
     * Static so it outlives a single test instance; JUnit makes a new instance per test, and a
     * second load would register everything on the bus again.
     */
    private static boolean epicFightLoaded;

    /** As MARRelicsMod registers when "epicfight" is loaded, then Epic Fight loads: once per JVM. */
    private static void loadEpicFight() {
        if (epicFightLoaded) return;
        // Set before the calls, so if one of them throws, later tests do not try again.
        epicFightLoaded = true;
        IEventBus modBus = ModLoadingContext.get().getActiveModBus();
        EpicFightCompat.register(modBus);
        EpicFightScepter.register(modBus);
        CrimsonGuardEFLayer.registerAddHandler(modBus);
        EpicFightMod.load(modBus);
    }

    @Test
    void j34_summonsArePatchedAndTheScepterAndRingAnimationsPlay() {
        TestKit.withMods(() -> {
            // Called inside the withMods block, where "epicfight" counts as loaded; only the first
            // call in the JVM does the work.
            loadEpicFight();
            IllusionEntity illusion = ModEntities.ILLUSION.get().m_20615_(game.level());
            ShadowEntity shadow = ModEntities.SHADOW.get().m_20615_(game.level());
            assertInstanceOf(IllusionEntityPatch.class, EpicFightCapabilities.getEntityPatch(illusion, LivingEntityPatch.class));
            assertInstanceOf(ShadowEntityPatch.class, EpicFightCapabilities.getEntityPatch(shadow, LivingEntityPatch.class));
            assertNotNull(EpicFightMod.weaponPreset(EpicFightScepter.TYPE));

            ServerPlayer player = game.player();
            PlayerPatch<?> patch = EpicFightCapabilities.getEntityPatch(player, PlayerPatch.class);
            // In vanilla mode the scepter keeps Minecraft's swing.
            assertFalse(EpicFightScepter.playFire(player));
            patch.setEpicFightMode(true);
            assertTrue(EpicFightScepter.playFire(player));
            assertTrue(EpicFightScepter.playEclipse(player));
            assertTrue(EpicFightRing.playDash(player));
            // played() is compared as a list, so both the order (fire, eclipse, dash) and the
            // registry names must match.
            assertEquals(List.of("marrelics:biped/living/scepter_fire", "marrelics:biped/living/scepter_eclipse",
                            "marrelics:biped/living/ring_dash"),
                    patch.getClientAnimator().played().stream().map(a -> a.registryName().toString()).toList());
        }, "epicfight");
    }

    @Test
    void j34_helpersActOnPatchesAndLeaveUnpatchedMobsAlone() {
        TestKit.withMods(() -> {
            loadEpicFight();
            IllusionEntity illusion = ModEntities.ILLUSION.get().m_20615_(game.level());
            LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(illusion, LivingEntityPatch.class);
            // A last attacker is set first so forgetLastHit has something to clear.
            patch.setLastAttackEntity(game.player());
            EpicFightCompat.forgetLastHit(illusion);
            assertNull(patch.getLastAttackEntity());
            // True and then false: the second call must undo the pause, not just leave it.
            EpicFightCompat.holdAnimator(illusion, true);
            assertTrue(patch.getClientAnimator().isHardPaused());
            EpicFightCompat.holdAnimator(illusion, false);
            assertFalse(patch.getClientAnimator().isHardPaused());
            EpicFightCompat.breakSwing(illusion, 0.4F);
            // breakSwing turns its float into a SHORT stun of that many seconds, and lastStun
            // reports the latest one.
            assertSame(StunType.SHORT, patch.lastStun().type());
            assertEquals(0.4F, patch.lastStun().seconds());

            // A mob Epic Fight has no patch for is left untouched.
            TestKit.Foe grunt = TestKit.foe(game.level(), 3.5, 0.5);
            EpicFightCompat.holdAnimator(grunt, true);
            EpicFightCompat.breakSwing(grunt, 0.4F);
            assertNull(EpicFightCapabilities.getEntityPatch(grunt, LivingEntityPatch.class));
        }, "epicfight");
    }
}
