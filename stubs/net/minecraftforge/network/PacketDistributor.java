// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Who receives a message. Here the only receiving client is the local one, so a target is a test
 * of whether it includes the local client's (server) player.
 */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((player, local) -> same(player, local));
    /** Every player tracking the entity (here: every player in its level), not the entity itself. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY =
            new PacketDistributor<>((entity, local) -> !same(entity, local) && tracks(local, entity));
    /** Every player tracking the entity, and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>((entity, local) -> same(entity, local) || tracks(local, entity));
    /** Every player in the point's dimension within its radius . */
    public static final PacketDistributor<TargetPoint> NEAR =
            new PacketDistributor<>((point, local) -> point.includes(local));

    private final BiPredicate<T, Player> includes;

    private PacketDistributor(BiPredicate<T, Player> includes) {
        this.includes = includes;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(local -> includes.test(input.get(), local));
    }

    private static boolean same(Entity entity, Player local) {
        return entity != null && entity.m_20148_().equals(local.m_20148_());
    }

    private static boolean tracks(Player local, Entity entity) {
        return entity != null && entity.m_9236_() == local.m_9236_();
    }

    /** A resolved target. */
    public static final class PacketTarget {
        private final java.util.function.Predicate<Player> test;

        PacketTarget(java.util.function.Predicate<Player> test) {
            this.test = test;
        }

        // host: whether the client playing as this server player receives the message.
        public boolean includes(Player localServerPlayer) {
            return localServerPlayer != null && test.test(localServerPlayer);
        }
    }

    /** A point in a dimension with a radius. */
    public static final class TargetPoint {
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        /** r2 is the radius (the name is Forge's). */
        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        boolean includes(Player player) {
            if (!player.m_9236_().m_46472_().equals(dim)) return false;
            double dx = x - player.m_20185_();
            double dy = y - player.m_20186_();
            double dz = z - player.m_20189_();
            return dx * dx + dy * dy + dz * dz < r2 * r2;
        }
    }
}
