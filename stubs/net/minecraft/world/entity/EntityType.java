// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of entity: how to make one, its spawn category, its size and its tracking settings. */
public class EntityType<T extends Entity> {
    /** PLAYER: players are made by the server, never by the type. */
    public static final EntityType<Player> f_20532_ =
            Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20698_().m_20716_().m_20699_(0.6F, 1.8F).m_20702_(32).m_20717_(2).m_20712_("player");

    static {
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", "player"), f_20532_);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSummon;
    private final boolean canSerialize;
    private final int clientTrackingRange;
    private final int updateInterval;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
               boolean canSummon, boolean canSerialize, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSummon = canSummon;
        this.canSerialize = canSerialize;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    /** create: a new entity of this type in the level (not yet added to it). */
    @Nullable
    public T m_20615_(Level level) {
        // Unlike Minecraft, this stub skips the feature-flag check: there, a type whose required
        // features the level has not enabled gives null.
        return factory.m_20721_(this, level);
    }

    /** getDimensions */
    public EntityDimensions m_20680_() {
        return dimensions;
    }

    /** is: whether this type is in the tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id != null && tag.contains(id);
    }

    boolean fireImmune() {
        return fireImmune;
    }

    @Override
    public String toString() {
        return "EntityType[" + category + ", " + dimensions + "]";
    }

    /**
     * Makes an entity of a type in a level (usually the entity's constructor). The type is taken
     * raw, so that a constructor reference to an entity class with several constructors still
     * gives the builder its entity class.
     */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @SuppressWarnings("rawtypes")
        T m_20721_(EntityType type, Level level);
    }

    /** Collects a type's settings; build makes the type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F, false);
        private boolean fireImmune;
        private boolean canSummon = true;
        private boolean canSerialize = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized: width and height in blocks. */
        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = new EntityDimensions(width, height, false);
            return this;
        }

        /** clientTrackingRange in chunks. */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval in ticks. */
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** fireImmune */
        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        /** noSummon: not summonable by command. */
        public Builder<T> m_20716_() {
            this.canSummon = false;
            return this;
        }

        /** noSave: never written to disk. */
        public Builder<T> m_20698_() {
            this.canSerialize = false;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String id) {
            // The id is ignored here; in Minecraft, build also looks up the data-fixer type for
            // the id when the type can be saved.
            return new EntityType<>(factory, category, dimensions, fireImmune, canSummon, canSerialize, clientTrackingRange, updateInterval);
        }
    }
}
