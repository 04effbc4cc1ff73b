/*
 * Declares the mod's single Forge SimpleChannel, registers its packet types (all in the
 * play-to-client direction) and offers static send helpers that turn server-side entities and
 * values into packets and choose who receives them. register() has to run before the send helpers
 * are used, and the numeric id of each packet comes from one shared counter in the order of the
 * registration calls. The helpers repeat a few shapes: a broadcast to every player tracking an
 * entity plus that entity itself, a direct send to one player, or two sends that together reach an
 * owner and its trackers. Packets are handled on the client main thread by each packet's own
 * handle method, except CrimsonGuardVisualPacket, which is routed to a client-only handler.
 */
package com.taldania.marrelics.network;

import com.taldania.marrelics.client.CrimsonGuardClientPacketHandler;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.network.packet.ApostleOfDecayS2CPacket;
import com.taldania.marrelics.network.packet.ArcaneFlashS2CPacket;
import com.taldania.marrelics.network.packet.BloodSentenceS2CPacket;
import com.taldania.marrelics.network.packet.BloodShieldS2CPacket;
import com.taldania.marrelics.network.packet.CrimsonGuardStateS2CPacket;
import com.taldania.marrelics.network.packet.CrimsonGuardVisualPacket;
import com.taldania.marrelics.network.packet.CrimsonZoneS2CPacket;
import com.taldania.marrelics.network.packet.DeadLightLanternS2CPacket;
import com.taldania.marrelics.network.packet.DodgeFlashS2CPacket;
import com.taldania.marrelics.network.packet.DoomSigilS2CPacket;
import com.taldania.marrelics.network.packet.DoomStateS2CPacket;
import com.taldania.marrelics.network.packet.DuelLockStateS2CPacket;
import com.taldania.marrelics.network.packet.IchorStateS2CPacket;
import com.taldania.marrelics.network.packet.IchorVesselS2CPacket;
import com.taldania.marrelics.network.packet.ImmuneBarStateS2CPacket;
import com.taldania.marrelics.network.packet.LastDaySpoolS2CPacket;
import com.taldania.marrelics.network.packet.LastPackTrailS2CPacket;
import com.taldania.marrelics.network.packet.ManaBreakFlashS2CPacket;
import com.taldania.marrelics.network.packet.ManaShieldStateS2CPacket;
import com.taldania.marrelics.network.packet.NotYetDeadVisualS2CPacket;
import com.taldania.marrelics.network.packet.PrismVisualS2CPacket;
import com.taldania.marrelics.network.packet.ResetHurtAnimationS2CPacket;
import com.taldania.marrelics.network.packet.RimeArrowS2CPacket;
import com.taldania.marrelics.network.packet.RimeGiantBracerS2CPacket;
import com.taldania.marrelics.network.packet.ScorchedEarthS2CPacket;
import com.taldania.marrelics.network.packet.SethEyeStateS2CPacket;
import com.taldania.marrelics.network.packet.ShadowDanceCloudS2CPacket;
import com.taldania.marrelics.network.packet.ShadowMarkS2CPacket;
import com.taldania.marrelics.network.packet.SilentHurtS2CPacket;
import com.taldania.marrelics.network.packet.TimeDilationS2CPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state and methods and is never instantiated here; CHANNEL and the id counter
 * are shared by every caller.
 */
public class ModNetwork {
    /**
     * Both sides compare the remote version with this exact string. A different value, or a side
     * that lacks the channel altogether, fails the equals check and Forge refuses the connection.
     * Packet ids and wire formats are not checked in any other way, so this string must change
     * whenever either one changes.
     */
    private static final String PROTOCOL_VERSION = "12";

    /**
     * Channel marrelics:main: the first supplier reports the local version, and the two predicates
     * decide which client and server versions are accepted. Both predicates use the same strict
     * equality.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("marrelics", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Incremented once per registration, so the ids run 0 to 29 in the order written in
     * register(). It is never reset, so a second call to register() would keep counting from where
     * the first call stopped.
     */
    private static int id = 0;

    /**
     * Client and server both run this same sequence, and that is what makes the ids agree:
     * ManaShieldStateS2CPacket gets 0, CrimsonGuardStateS2CPacket gets 1, and RimeArrowS2CPacket
     * gets 29. Reordering entries or inserting one in the middle shifts every later id, while
     * appending at the end leaves the existing ids unchanged.
     */
    public static void register() {
        // consumerMainThread has Forge queue the handler onto the receiving side's main thread and
        // mark the packet as handled, so the handle methods can touch game state without their own
        // synchronisation.
        CHANNEL.messageBuilder(ManaShieldStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ManaShieldStateS2CPacket::encode)
                .decoder(ManaShieldStateS2CPacket::decode)
                .consumerMainThread(ManaShieldStateS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(CrimsonGuardStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CrimsonGuardStateS2CPacket::encode)
                .decoder(CrimsonGuardStateS2CPacket::decode)
                .consumerMainThread(CrimsonGuardStateS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(SethEyeStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SethEyeStateS2CPacket::encode)
                .decoder(SethEyeStateS2CPacket::decode)
                .consumerMainThread(SethEyeStateS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(DoomStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DoomStateS2CPacket::encode)
                .decoder(DoomStateS2CPacket::decode)
                .consumerMainThread(DoomStateS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(DodgeFlashS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DodgeFlashS2CPacket::encode)
                .decoder(DodgeFlashS2CPacket::decode)
                .consumerMainThread(DodgeFlashS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(NotYetDeadVisualS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NotYetDeadVisualS2CPacket::encode)
                .decoder(NotYetDeadVisualS2CPacket::decode)
                .consumerMainThread(NotYetDeadVisualS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(ResetHurtAnimationS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ResetHurtAnimationS2CPacket::encode)
                .decoder(ResetHurtAnimationS2CPacket::decode)
                .consumerMainThread(ResetHurtAnimationS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(ManaBreakFlashS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ManaBreakFlashS2CPacket::encode)
                .decoder(ManaBreakFlashS2CPacket::decode)
                .consumerMainThread(ManaBreakFlashS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(ImmuneBarStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ImmuneBarStateS2CPacket::encode)
                .decoder(ImmuneBarStateS2CPacket::decode)
                .consumerMainThread(ImmuneBarStateS2CPacket::handle)
                .add();

        // Unlike the other entries, the handler here is an inline lambda. DistExecutor, with its
        // supplier-of-a-supplier, refers to CrimsonGuardClientPacketHandler only on the physical
        // client, so a dedicated server never has to load that client class. The record accessors
        // supply the entity id, the UUID and the visual type.
        CHANNEL.messageBuilder(CrimsonGuardVisualPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CrimsonGuardVisualPacket::encode)
                .decoder(CrimsonGuardVisualPacket::decode)
                .consumerMainThread((msg, ctx) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> CrimsonGuardClientPacketHandler.handle(
                                msg.entityId(), msg.entityUuid(), msg.visualType())))
                .add();

        CHANNEL.messageBuilder(DuelLockStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DuelLockStateS2CPacket::encode)
                .decoder(DuelLockStateS2CPacket::decode)
                .consumerMainThread(DuelLockStateS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(PrismVisualS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PrismVisualS2CPacket::encode)
                .decoder(PrismVisualS2CPacket::decode)
                .consumerMainThread(PrismVisualS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(ShadowDanceCloudS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShadowDanceCloudS2CPacket::encode)
                .decoder(ShadowDanceCloudS2CPacket::decode)
                .consumerMainThread(ShadowDanceCloudS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(ShadowMarkS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShadowMarkS2CPacket::encode)
                .decoder(ShadowMarkS2CPacket::decode)
                .consumerMainThread(ShadowMarkS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(DoomSigilS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DoomSigilS2CPacket::encode)
                .decoder(DoomSigilS2CPacket::decode)
                .consumerMainThread(DoomSigilS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(ArcaneFlashS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArcaneFlashS2CPacket::encode)
                .decoder(ArcaneFlashS2CPacket::decode)
                .consumerMainThread(ArcaneFlashS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(ScorchedEarthS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ScorchedEarthS2CPacket::encode)
                .decoder(ScorchedEarthS2CPacket::decode)
                .consumerMainThread(ScorchedEarthS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(CrimsonZoneS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CrimsonZoneS2CPacket::encode)
                .decoder(CrimsonZoneS2CPacket::decode)
                .consumerMainThread(CrimsonZoneS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(BloodShieldS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BloodShieldS2CPacket::encode)
                .decoder(BloodShieldS2CPacket::decode)
                .consumerMainThread(BloodShieldS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(BloodSentenceS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BloodSentenceS2CPacket::encode)
                .decoder(BloodSentenceS2CPacket::decode)
                .consumerMainThread(BloodSentenceS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(IchorStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(IchorStateS2CPacket::encode)
                .decoder(IchorStateS2CPacket::decode)
                .consumerMainThread(IchorStateS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(LastPackTrailS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LastPackTrailS2CPacket::encode)
                .decoder(LastPackTrailS2CPacket::decode)
                .consumerMainThread(LastPackTrailS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(SilentHurtS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SilentHurtS2CPacket::encode)
                .decoder(SilentHurtS2CPacket::decode)
                .consumerMainThread(SilentHurtS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(LastDaySpoolS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LastDaySpoolS2CPacket::encode)
                .decoder(LastDaySpoolS2CPacket::decode)
                .consumerMainThread(LastDaySpoolS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(ApostleOfDecayS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ApostleOfDecayS2CPacket::encode)
                .decoder(ApostleOfDecayS2CPacket::decode)
                .consumerMainThread(ApostleOfDecayS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(IchorVesselS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(IchorVesselS2CPacket::encode)
                .decoder(IchorVesselS2CPacket::decode)
                .consumerMainThread(IchorVesselS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(DeadLightLanternS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DeadLightLanternS2CPacket::encode)
                .decoder(DeadLightLanternS2CPacket::decode)
                .consumerMainThread(DeadLightLanternS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(TimeDilationS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TimeDilationS2CPacket::encode)
                .decoder(TimeDilationS2CPacket::decode)
                .consumerMainThread(TimeDilationS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(RimeGiantBracerS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RimeGiantBracerS2CPacket::encode)
                .decoder(RimeGiantBracerS2CPacket::decode)
                .consumerMainThread(RimeGiantBracerS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(RimeArrowS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RimeArrowS2CPacket::encode)
                .decoder(RimeArrowS2CPacket::decode)
                .consumerMainThread(RimeArrowS2CPacket::handle)
                .add();
    }

    /**
     * Sends the bearer's entity id to every player tracking the bearer, and to the bearer if it is
     * a player.
     */
    public static void sendRimeGiantBracerStrike(Entity bearer) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> bearer),
                new RimeGiantBracerS2CPacket(bearer.m_19879_()));
    }

    /**
     * Reaches only the given viewer; the packet names the arrow by its entity id.
     */
    public static void sendRimeArrowTo(ServerPlayer viewer, Entity arrow) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new RimeArrowS2CPacket(arrow.m_19879_()));
    }

    /**
     * Broadcast form: trackers of the target plus the target itself receive the dilation factor,
     * the duration and the caller's burst flag.
     */
    public static void sendTimeDilation(LivingEntity target, float linear, int durationTicks, boolean spawnBurst) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new TimeDilationS2CPacket(target.m_19879_(), linear, durationTicks, spawnBurst));
    }

    /**
     * Single-viewer form; the burst flag is hard-wired to false, so this path never asks the
     * client for a burst.
     */
    public static void sendTimeDilationTo(ServerPlayer viewer, LivingEntity target, float linear, int durationTicks) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new TimeDilationS2CPacket(target.m_19879_(), linear, durationTicks, false));
    }

    /**
     * ApostleOfDecayS2CPacket.state builds the packet from the wearer and the values given; the
     * recipients are the wearer's trackers plus the wearer.
     */
    public static void sendApostleState(Entity wearer, boolean active, float radius) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> wearer),
                ApostleOfDecayS2CPacket.state(wearer, active, radius));
    }

    /**
     * Same state packet as sendApostleState, sent to one viewer only.
     */
    public static void sendApostleStateTo(ServerPlayer viewer, Entity wearer, boolean active, float radius) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                ApostleOfDecayS2CPacket.state(wearer, active, radius));
    }

    /**
     * Uses the event factory instead of state; kind and targetId are passed through unchanged to
     * that factory.
     */
    public static void sendApostleEvent(Entity wearer, byte kind, int targetId) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> wearer),
                ApostleOfDecayS2CPacket.event(wearer, kind, targetId));
    }

    /**
     * Sent only to the owning player; the packet holds just the tank, capacity and flag numbers
     * and no entity reference.
     */
    public static void sendIchorState(ServerPlayer player, float tank, float capacity, int flags) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new IchorStateS2CPacket(tank, capacity, flags));
    }

    /**
     * The caller builds the packet; this helper only chooses the wearer's trackers plus the wearer
     * as recipients.
     */
    public static void sendIchorVessel(Entity wearer, IchorVesselS2CPacket packet) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> wearer), packet);
    }

    /**
     * Same prebuilt packet type, delivered to a single viewer.
     */
    public static void sendIchorVesselTo(ServerPlayer viewer, IchorVesselS2CPacket packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }

    /**
     * The caller supplies the packet; the recipients are the players tracking the bearer, plus the
     * bearer itself.
     */
    public static void sendDeadLightLantern(Entity bearer, DeadLightLanternS2CPacket packet) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> bearer), packet);
    }

    /**
     * Follows the prebuilt-packet pattern of the lantern helper, keyed on the hunter.
     */
    public static void sendLastPackTrail(Entity hunter, LastPackTrailS2CPacket packet) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> hunter), packet);
    }

    /**
     * Convenience overload that fills in a power of 1.0f.
     */
    public static void sendManaShieldState(ServerPlayer player, boolean active) {
        sendManaShieldState(player, active, 1.0f);
    }

    /**
     * One packet object goes out twice: PLAYER reaches the owner, and TRACKING_ENTITY reaches the
     * others watching the owner. TRACKING_ENTITY leaves out the entity itself, so together the two
     * sends reach the owner and each tracker once.
     */
    public static void sendManaShieldState(ServerPlayer player, boolean active, float power) {
        ManaShieldStateS2CPacket pkt = new ManaShieldStateS2CPacket(player.m_20148_(), active, power);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), pkt);
    }

    /**
     * Tells one viewer the guard state of an arbitrary target UUID; the target and the viewer need
     * not be the same player.
     */
    public static void sendCrimsonGuardState(ServerPlayer viewer, UUID targetUUID, boolean active) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new CrimsonGuardStateS2CPacket(targetUUID, active));
    }

    /**
     * Broadcast form: the state of the player's own UUID goes to the player and to its trackers in
     * a single send.
     */
    public static void sendCrimsonGuardStateToTracking(ServerPlayer player, boolean active) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new CrimsonGuardStateS2CPacket(player.m_20148_(), active));
    }

    /**
     * Follows the same owner-plus-trackers two-send pattern as sendManaShieldState.
     */
    public static void sendSethEyeState(ServerPlayer player, boolean active) {
        SethEyeStateS2CPacket pkt = new SethEyeStateS2CPacket(player.m_20148_(), active);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), pkt);
    }

    /**
     * Sends another player's eye state to one viewer, identified only by that player's UUID.
     */
    public static void sendSethEyeStateToViewer(ServerPlayer viewer, UUID targetUUID, boolean active) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new SethEyeStateS2CPacket(targetUUID, active));
    }

    /**
     * Owner-plus-trackers pattern. The overload below takes an extra UUID and sends to a single
     * viewer, so which one runs depends on the argument count.
     */
    public static void sendDoomState(ServerPlayer player, boolean active) {
        DoomStateS2CPacket pkt = new DoomStateS2CPacket(player.m_20148_(), active);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), pkt);
    }

    /**
     * Only the viewer learns the doom state of the player with targetUUID.
     */
    public static void sendDoomState(ServerPlayer viewer, UUID targetUUID, boolean active) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new DoomStateS2CPacket(targetUUID, active));
    }

    /**
     * The second boolean is true only on this path, and the caster lookup always runs, so the
     * packet carries -1 or the caster's entity id.
     */
    public static void sendDoomCast(LivingEntity target, int ticks) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new DoomSigilS2CPacket(target.m_19879_(), true, true, ticks, doomCaster(target)));
    }

    /**
     * When active is false the caster lookup is skipped and -1 is sent, because no caster needs
     * resolving for a sigil that is being removed.
     */
    public static void sendDoomSigil(LivingEntity target, boolean active, int remaining) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new DoomSigilS2CPacket(target.m_19879_(), active, false, remaining,
                        active ? doomCaster(target) : -1));
    }

    /**
     * Single-viewer form; it always reports an active sigil with the second flag cleared.
     */
    public static void sendDoomSigilTo(ServerPlayer viewer, LivingEntity target, int remaining) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new DoomSigilS2CPacket(target.m_19879_(), true, false, remaining, doomCaster(target)));
    }

    // Entity id of the online player who cast doom on the target, or -1 if unknown.
    private static int doomCaster(LivingEntity target) {
        // Only a ServerLevel can reach the server's player lookup, so a call with a target in a
        // client level returns -1.
        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return -1;
        }
        try {
            // The caster is stored as UUID text under the persistent-data key doom_source.
            // UUID.fromString throws IllegalArgumentException on text it cannot parse, and that
            // case is caught below and answered with -1.
            UUID uuid = UUID.fromString(target.getPersistentData().m_128461_("doom_source"));
            // The UUID is resolved to a ServerPlayer through the server reached from the level; a
            // null result means no such player is online, which also yields -1.
            ServerPlayer player = serverLevel.m_7654_().m_6846_().m_11259_(uuid);
            return player == null ? -1 : player.m_19879_();
        } catch (IllegalArgumentException malformed) {
            return -1;
        }
    }

    /**
     * ArcaneFlashS2CPacket.eclipse builds the packet from the caster, its radius and its charge
     * time; the recipients are the caster and its trackers.
     */
    public static void sendArcaneFlash(Entity caster, float radius, int chargeTicks) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                ArcaneFlashS2CPacket.eclipse(caster, radius, chargeTicks));
    }

    /**
     * No entity is involved, so NEAR picks recipients by position: every player within 64 blocks
     * of the point in this level's dimension. The three Vec3 components give the centre, and the
     * level supplies the dimension key.
     */
    public static void sendOrbImpact(ServerLevel level, Vec3 at, float radius) {
        CHANNEL.send(PacketDistributor.NEAR.with(() ->
                        new PacketDistributor.TargetPoint(at.f_82479_, at.f_82480_, at.f_82481_, 64.0,
                                level.m_46472_())),
                ArcaneFlashS2CPacket.impact(at, radius));
    }

    /**
     * The caller's active flag is passed through, so the same helper both starts and stops the
     * effect for the owner and its trackers.
     */
    public static void sendScorchedEarth(Entity owner, boolean active, int remainingTicks, float radius) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                new ScorchedEarthS2CPacket(owner.m_19879_(), active, remainingTicks, radius));
    }

    /**
     * Single-viewer form; it always reports an active zone with the remaining ticks and radius
     * given.
     */
    public static void sendScorchedEarthTo(ServerPlayer viewer, Entity owner, int remainingTicks, float radius) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new ScorchedEarthS2CPacket(owner.m_19879_(), true, remainingTicks, radius));
    }

    /**
     * Follows the same shape as sendScorchedEarth, with a crimson zone packet.
     */
    public static void sendCrimsonZone(Entity owner, boolean active, int remainingTicks, float radius) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                new CrimsonZoneS2CPacket(owner.m_19879_(), active, remainingTicks, radius));
    }

    /**
     * Single-viewer form with active always true.
     */
    public static void sendCrimsonZoneTo(ServerPlayer viewer, Entity owner, int remainingTicks, float radius) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new CrimsonZoneS2CPacket(owner.m_19879_(), true, remainingTicks, radius));
    }

    /**
     * The packet first goes to the caster's trackers and the caster. A victim that is a player
     * then also gets it directly, even if it does not track the caster, so a victim that already
     * tracks the caster receives the same packet twice.
     */
    public static void sendBloodSentence(Entity caster, Entity victim, int state, int remainingTicks) {
        BloodSentenceS2CPacket packet = new BloodSentenceS2CPacket(
                caster.m_19879_(), victim.m_19879_(), state, remainingTicks);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
        if (victim instanceof ServerPlayer player) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * Builds the same caster, victim, state and ticks payload for one viewer, with no extra send
     * to the victim.
     */
    public static void sendBloodSentenceTo(ServerPlayer viewer, Entity caster, Entity victim,
            int state, int remainingTicks) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new BloodSentenceS2CPacket(caster.m_19879_(), victim.m_19879_(), state, remainingTicks));
    }

    /**
     * The raise factory pairs the entity id with a strength; the recipients are that entity and
     * its trackers.
     */
    public static void sendBloodShieldRaise(Entity around, float strength) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> around),
                BloodShieldS2CPacket.raise(around.m_19879_(), strength));
    }

    /**
     * The drop factory carries only the entity id, with no strength.
     */
    public static void sendBloodShieldDrop(Entity around) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> around),
                BloodShieldS2CPacket.drop(around.m_19879_()));
    }

    /**
     * Sends a raise packet to a single viewer rather than a broadcast.
     */
    public static void sendBloodShieldTo(ServerPlayer viewer, Entity around, float strength) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                BloodShieldS2CPacket.raise(around.m_19879_(), strength));
    }

    /**
     * The direction is narrowed from double to float, one component at a time, before it goes into
     * the impact packet.
     */
    public static void sendBloodShieldImpact(Entity around, Vec3 direction) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> around),
                BloodShieldS2CPacket.impact(around.m_19879_(),
                        (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_));
    }

    /**
     * Goes only to the player itself; unlike the mana shield state, trackers are not told.
     */
    public static void sendDuelLockState(ServerPlayer player, boolean active) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new DuelLockStateS2CPacket(player.m_20148_(), active));
    }

    /**
     * Names the entity by its UUID rather than its int id, unlike most of the flash helpers.
     */
    public static void sendDodgeFlash(Entity entity) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new DodgeFlashS2CPacket(entity.m_20148_()));
    }

    /**
     * Recipients are chosen from around, which need not be the owner or the target. The position
     * keeps double precision, while the direction is narrowed to floats.
     */
    public static void sendNotYetDeadVisual(Entity around, byte kind, UUID owner, int targetId, Vec3 at, Vec3 direction) {
        NotYetDeadVisualS2CPacket pkt = new NotYetDeadVisualS2CPacket(kind, owner, targetId,
                at.f_82479_, at.f_82480_, at.f_82481_,
                (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> around), pkt);
    }

    /**
     * Sends the entity id to the entity's trackers and to the entity itself.
     */
    public static void sendResetHurtAnimation(Entity entity) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new ResetHurtAnimationS2CPacket(entity.m_19879_()));
    }

    /**
     * Carries no data and reaches only the victim's own client.
     */
    public static void sendSilentHurt(ServerPlayer victim) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> victim), new SilentHurtS2CPacket());
    }

    /**
     * Follows the same entity-id broadcast pattern as sendResetHurtAnimation.
     */
    public static void sendManaBreakFlash(Entity entity) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new ManaBreakFlashS2CPacket(entity.m_19879_()));
    }

    /**
     * Recipients come from target, while the payload names playerId, which the caller can set to a
     * different player.
     */
    public static void sendImmuneBarState(ServerPlayer target, UUID playerId, boolean active) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new ImmuneBarStateS2CPacket(playerId, active));
    }

    /**
     * Packs both the int id and the UUID of the target, the two values the client-side handler
     * registered above receives.
     */
    public static void sendCrimsonGuardVisual(LivingEntity target, byte visualType) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new CrimsonGuardVisualPacket(target.m_19879_(), target.m_20148_(), visualType));
    }

    /**
     * Single-viewer form of the same visual.
     */
    public static void sendCrimsonGuardVisualTo(ServerPlayer viewer, LivingEntity target, byte visualType) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new CrimsonGuardVisualPacket(target.m_19879_(), target.m_20148_(), visualType));
    }

    /**
     * An empty list returns before anything is sent. Kind 0 uses around's own id as the source and
     * a life of 0.0f.
     */
    public static void sendPrismRibbons(Entity around, Vec3 origin, List<Vec3> meetingPoints, int seed) {
        if (meetingPoints.isEmpty()) return;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> around),
                new PrismVisualS2CPacket((byte) 0, around.m_19879_(), origin,
                        meetingPoints, 0.0f, seed));
    }

    /**
     * Kind 1 reuses the multi-point packet by wrapping end in a one-element list. The wizard's id
     * goes into the packet, while around only decides the recipients.
     */
    public static void sendPrismPierce(Entity around, Entity wizard, Vec3 start, Vec3 end, float life, int seed) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> around),
                new PrismVisualS2CPacket((byte) 1, wizard.m_19879_(), start,
                        List.of(end), life, seed));
    }

    /**
     * Only the wielder receives the mark; the owner UUID is read from the entity through
     * ShadowMarker at send time.
     */
    public static void sendShadowMark(ServerPlayer wielder, Entity entity, boolean isShadow, boolean fresh) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> wielder),
                new ShadowMarkS2CPacket(entity.m_20148_(),
                        ShadowMarker.getOwnerUUID(entity),
                        isShadow, fresh));
    }

    /**
     * Builds the same payload as sendShadowMark but broadcasts it to the entity's trackers and the
     * entity itself.
     */
    public static void sendShadowMarkToWatchers(Entity entity, boolean isShadow, boolean fresh) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new ShadowMarkS2CPacket(entity.m_20148_(),
                        ShadowMarker.getOwnerUUID(entity),
                        isShadow, fresh));
    }

    /**
     * Carries the owner's UUID, a value read from the owner at send time and the active flag, sent
     * to the owner and its trackers.
     */
    public static void sendShadowDanceCloud(ServerPlayer owner, boolean active) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                new ShadowDanceCloudS2CPacket(owner.m_20148_(), owner.m_20182_(), active));
    }
}
