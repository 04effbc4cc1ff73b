/*
 * Tests the Ichor Vessel through real hits and casts. Blows the wearer lands fill the vessel, and
 * the HUD state in IchorClientState is checked against the server. Incoming hits that would take
 * health below a threshold are paid in ichor, and a lethal hit with enough ichor leaves 1 health
 * and opens a window in which a follow-up blow does not land. Ascension burns all stored ichor
 * into attribute bonuses and is followed by a recoil that lowers max health; with too little ichor
 * the cast is refused and spends nothing.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.messageKeys;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.IchorClientState;
import com.taldania.marrelics.items.IchorVesselItem;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J16: the Ichor Vessel fills from blows, absorbs heavy hits, saves from death, and burns for Ascension. */
class J16IchorVesselTest extends ModTestBase {
    /**
     * One item instance serves every test; each test gets its own stack from wear.
     */
    private final IchorVesselItem item = (IchorVesselItem) ModItems.ICHOR_VESSEL.get();

    @Test
    void j16_fillAbsorbNotTodayAndHudSync() {
        ServerPlayer player = game.player();
        ServerPlayer foe = TestKit.player(game, "Foe", 2, 0);
        ItemStack vessel = wear(player, "belt", item, 10);

        // Fill: a blow on a player adds damage / fill rate.
        hit(player, foe, 16.0F);
        // Ichor gained is damage divided by fill rate, so with a fill rate of 4 a 16-damage blow
        // adds 4.
        assertEquals(16.0 / IchorVesselItem.getFillRate(vessel), IchorVesselItem.getIchor(vessel), 1e-4);
        // Ten ticks let the vessel state reach the client before IchorClientState is read.
        tick(10);
        assertTrue(IchorClientState.isEquipped());
        assertEquals((float) IchorVesselItem.getCapacity(vessel), IchorClientState.capacity());
        // The client's reading, taken at a game time ten ticks ahead, must match the server's
        // stored ichor.
        assertEquals(IchorVesselItem.getIchor(vessel), IchorClientState.value(game.level().m_46467_() + 10, 0), 1e-4);

        // Absorb: the part of a hit below the threshold is paid in ichor.
        IchorVesselItem.setIchor(vessel, 10.0F);
        // The threshold is a fraction of the wearer's 20 max health; a fraction of 0.5 gives 10.
        float threshold = 20.0F * (float) IchorVesselItem.getThreshold(vessel);
        // Unabsorbed, 18 damage from 20 would leave 2; the vessel stops the loss at the threshold.
        hit(foe, player, 18.0F);
        assertEquals(threshold, player.m_21223_(), 1e-4);
        // With a threshold of 10, 8 of the damage is absorbed.
        float absorbed = threshold - 2.0F;
        // Absorbed damage costs damage divided by absorb rate: 8 absorbed at rate 2 takes 4 of the
        // 10 ichor, leaving 6.
        assertEquals(10.0F - absorbed / (float) IchorVesselItem.getAbsorbRate(vessel), IchorVesselItem.getIchor(vessel), 1e-4);

        // Not Today: a lethal hit with enough ichor leaves 1 health, empties the vessel and opens a grace window.
        player.m_21153_(20.0F);
        IchorVesselItem.setIchor(vessel, 25.0F);
        // 100 damage is lethal from 20 health, which is what triggers the save.
        hit(foe, player, 100.0F);
        assertEquals(1.0F, player.m_21223_());
        assertEquals(0.0F, IchorVesselItem.getIchor(vessel));
        assertTrue(messageKeys(player).contains("message.marrelics.ichor_vessel.not_today"));
        // hit returns whether the blow landed; inside the grace window a second lethal blow does
        // not land.
        assertFalse(hit(foe, player, 100.0F));
        assertEquals(1.0F, player.m_21223_());
    }

    @Test
    void j16_ascensionBurnsTheIchorThenRecoilCutsMaxHealth() {
        ServerPlayer player = game.player();
        ItemStack vessel = wear(player, "belt", item, 5);
        IchorVesselItem.setIchor(vessel, 40.0F);

        // The cast burns the whole 40 stored, not a fixed cost.
        cast(player, item, IchorVesselItem.ABILITY_ASCENSION);
        assertEquals(0.0F, IchorVesselItem.getIchor(vessel));
        // The first attribute gains a flat 40 times damage per ichor on its base of 1.
        assertEquals(1.0 + 40 * IchorVesselItem.getDamagePerIchor(vessel), player.m_21133_(Attributes.f_22281_), 1e-6);
        // The second is multiplied by 1 plus 40 times speed per ichor on its base of 4; 0.01 per
        // ichor gives 4 x 1.4 = 5.6. The third stays at its base of 1.
        assertEquals(4.0 * (1.0 + 40 * IchorVesselItem.getSpeedPerIchor(vessel)), player.m_21133_(Attributes.f_22283_), 1e-6);
        assertEquals(1.0, player.m_21133_(Attributes.f_22278_), 1e-6);
        assertTrue(messageKeys(player).contains("message.marrelics.ichor_vessel.ascended"));
        // Ten ticks let the ascending state reach the client.
        tick(10);
        assertTrue(IchorClientState.isAscending());

        // At the end the bonuses go and recoil takes burned * rate of max health for a while.
        tick((int) Math.ceil(IchorVesselItem.getAscensionDuration(vessel) * 20) - 10);
        assertEquals(1.0, player.m_21133_(Attributes.f_22281_), 1e-6);
        double recoil = 40 * IchorVesselItem.getRecoilPerIchor(vessel);
        // Recoil lowers max health by burned ichor times the per-ichor rate; 40 at 0.005 removes
        // 20 %, leaving 16.
        assertEquals(20.0 * (1 - recoil), player.m_21233_(), 1e-4);
        assertTrue(messageKeys(player).contains("message.marrelics.ichor_vessel.recoil"));
        tick(10);
        assertTrue(IchorClientState.isRecoiling());
        // As above, the ten ticks spent waiting for the client are taken off the recoil duration.
        tick((int) Math.ceil(IchorVesselItem.getRecoilDuration(vessel) * 20) - 10);
        // Once the recoil ends, max health returns to 20.
        assertEquals(20.0F, player.m_21233_());
    }

    @Test
    void j16_ascensionWithTooLittleIchorIsRefusedAndCostsNothing() {
        ServerPlayer player = game.player();
        ItemStack vessel = wear(player, "belt", item, 5);
        // 9 ichor is below what Ascension accepts, so the cast below must fail.
        IchorVesselItem.setIchor(vessel, 9.0F);

        cast(player, item, IchorVesselItem.ABILITY_ASCENSION);
        assertTrue(messageKeys(player).contains("message.marrelics.ichor_vessel.too_little"));
        // A refused cast keeps the ichor, starts no cooldown and grants no bonus.
        assertEquals(9.0F, IchorVesselItem.getIchor(vessel));
        assertFalse(item.isAbilityOnCooldown(vessel, IchorVesselItem.ABILITY_ASCENSION));
        assertEquals(1.0, player.m_21133_(Attributes.f_22281_), 1e-6);
    }
}
