/*
 * Tests the Illusion Cape through real casts and hits. At level 10, summoning gives illusions
 * whose attack is set from the owner's last strike times a share, and which cannot hurt their
 * owner; the owner's repeated melee hits leave echoes up to a cap. At the False Reflection level,
 * incoming blows are either dodged whole or land whole, and False Reflection hides the owner and
 * the illusions, sets the illusions on the foe, sends shard particles to the client and finally
 * moves the owner. The illusions helper finds the illusions belonging to the test player.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.messageKeys;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.particle.MirrorParticles;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.items.IllusionCapeItem;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * J17: the Illusion Cape summons illusions that share the owner's strike, dodges, echoes and False
 * Reflection, whose shards the client sees.
 */
class J17IllusionCapeTest extends ModTestBase {
    /**
     * One item instance serves both tests; each test gets its own stack from wear.
     */
    private final IllusionCapeItem item = (IllusionCapeItem) ModItems.ILLUSION_CAPE.get();

    @Test
    void j17_illusionsShareTheOwnersStrikeSpareTheirOwnerAndStrikesEcho() {
        ServerPlayer owner = game.player();
        ServerPlayer foe = TestKit.player(game, "Foe", 0.5, 5);
        ItemStack cape = wear(owner, "back", item, 10);

        cast(owner, item, "illusion");
        List<IllusionEntity> illusions = illusions();
        // At level 10 one cast summons two illusions.
        assertEquals(2, illusions.size());
        assertTrue(messageKeys(owner).contains("message.marrelics.illusion_cape.summoned"));
        IllusionEntity illusion = illusions.get(0);
        float share = (float) IllusionCapeItem.getDamageMultiplier(cape);
        assertEquals(share, illusion.getDamageMultiplier(), 1e-6);

        // The owner's strike sets the illusions' attack, and their hits deal strike x share.
        hit(owner, foe, 8.0F);
        // An 8-damage strike with a share of 0.5 sets the illusions' attack to 4.
        assertEquals(8.0 * share, illusion.m_21133_(Attributes.f_22281_), 1e-5);
        foe.m_21153_(20.0F);
        // The 1 passed here is not what lands: the illusion hits for its attack value, 8 x share.
        hit(illusion, foe, 1.0F);
        assertEquals(20.0F - 8.0F * share, foe.m_21223_(), 1e-5);
        // An illusion's blow on its own owner does not land, and the owner keeps full health.
        assertFalse(hit(illusion, owner, 5.0F));
        assertEquals(20.0F, owner.m_21223_());

        // Level 10: the owner's melee hits now and then leave an echo, at most four at once.
        for (int i = 0; i < 120; i++) {
            foe.m_21153_(20.0F);
            hit(owner, foe, 1.0F);
        }
        // Echoes are found among the owner's illusions and must number at least one and at most
        // MAX_ECHOES.
        long echoes = illusions().stream().filter(IllusionEntity::isEcho).count();
        assertTrue(echoes >= 1 && echoes <= IllusionCapeItem.MAX_ECHOES, "echoes " + echoes);
    }

    @Test
    void j17_dodgeAndFalseReflection() {
        ServerPlayer owner = game.player();
        ServerPlayer foe = TestKit.player(game, "Foe", 0.5, 5);
        wear(owner, "back", item, IllusionCapeItem.FALSE_REFLECTION_LEVEL);

        int dodged = 0;
        for (int i = 0; i < 50; i++) {
            owner.m_21153_(20.0F);
            boolean landed = hit(foe, owner, 4.0F);
            // A blow either lands whole, 4 from 20 leaving 16, or is dodged with no damage; there
            // is no partial result.
            assertEquals(landed ? 16.0F : 20.0F, owner.m_21223_());
            if (!landed) dodged++;
        }
        assertTrue(dodged > 0 && dodged < 50, "dodged " + dodged);
        assertTrue(messageKeys(owner).contains("message.marrelics.illusion_cape.dodge"));

        // Illusions are summoned first so False Reflection has reflections to hide and swap with.
        cast(owner, item, "illusion");
        Vec3 start = owner.m_20182_();
        cast(owner, item, IllusionCapeItem.ABILITY_FALSE_REFLECTION);
        assertTrue(owner.m_21023_(ModEffects.FALSE_REFLECTION.get()));
        assertTrue(owner.m_21023_(ModEffects.MIRROR_VANISH.get()));
        // The illusions vanish along with the owner.
        assertTrue(illusions().stream().allMatch(e -> e.m_21023_(ModEffects.MIRROR_VANISH.get())));
        assertSame(foe, illusions().get(0).m_5448_());
        // While vanished, the owner cannot be hit.
        assertFalse(hit(foe, owner, 4.0F));
        // The shards the server sent at the vanish reach the client's particle engine on its tick.
        tick(1);
        assertTrue(game.client().particleEngine().particles().stream().anyMatch(p -> p instanceof MirrorParticles.Shard));
        // After the vanish the owner trades places with one of its reflections.
        tick(20);
        // The owner must end more than one block from where it stood; on failure the message shows
        // where it is.
        assertTrue(owner.m_20182_().m_82554_(start) > 1.0, owner.m_20182_().toString());
    }

    /**
     * Searches 48 blocks around the player for living illusions whose id matches the player's,
     * echoes included.
     */
    private List<IllusionEntity> illusions() {
        return game.level().m_6443_(IllusionEntity.class, game.player().m_20191_().m_82400_(48),
                e -> e.m_6084_() && game.player().m_20148_().equals(e.m_21805_()));
    }
}
