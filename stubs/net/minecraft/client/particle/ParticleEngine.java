// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.particle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Creates particles through the registered providers, ticks them and records them into the
 * frame's buffers (one render type per particle render type). Sprite sets come from
 * assets/&lt;namespace&gt;/particles/&lt;id&gt;.json on the class path.
 */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleRenderType, RenderType> renderTypes = new HashMap<>();

    /** host: made by the integrated client. */
    public ParticleEngine() {
    }

    /** host: the registration hook's target: a provider built from the type's sprite set. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.m_107419_(new Sprites(type)));
    }

    /**
     * host: creates and adds a particle through its type's provider. A vanilla type (the game's
     * own, outside the mods' registry) gets a plain particle; a mod's type without a provider, null.
     */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, ClientLevel level, double x, double y, double z,
                                                               double xd, double yd, double zd) {
        ParticleType<T> type = (ParticleType<T>) options.m_6012_();
        if (!providers.containsKey(type) && ForgeRegistries.PARTICLE_TYPES.getKey(type) == null) {
            register(type, sprites -> (o, l, px, py, pz, dx, dy, dz) -> new Plain(l, px, py, pz, dx, dy, dz, sprites));
        }
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(type);
        if (provider == null) {
            return null;
        }
        // Unlike the game, which queues new particles until the next tick and caps each render
        // group, this stub adds the particle to the live list at once, with no limit.
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) {
            particles.add(particle);
        }
        return particle;
    }

    /** host: the live particles. */
    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }

    /** host: ticks every particle and drops the removed ones. */
    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.m_5989_();
        }
        particles.removeIf(p -> p.f_107220_);
    }

    /** host: records every particle into the buffers. */
    public void render(PoseStack poseStack, MultiBufferSource buffers, Camera camera, float partialTick) {
        for (Particle particle : particles) {
            RenderType type = renderTypes.computeIfAbsent(particle.m_7556_(), t -> RenderType.m_173215_(
                    "particle_" + t, DefaultVertexFormat.f_85813_, VertexFormat.Mode.QUADS, 256, false, true,
                    RenderType.CompositeState.m_110628_().m_110691_(false)));
            particle.render(buffers.m_6299_(type), camera, partialTick);
        }
    }

    /** host: forgets every particle. */
    public void clear() {
        particles.clear();
    }

    /** A vanilla particle: one of its type's sprites, moving with the given motion. */
    private static final class Plain extends TextureSheetParticle {
        Plain(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            super(level, x, y, z);
            this.f_107215_ = xd;
            this.f_107216_ = yd;
            this.f_107217_ = zd;
            m_108335_(sprites);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }
    }

    /** Builds a provider once the type's sprites are known. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        /** create. */
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    /** A type's frames, read from its particle JSON on first use. */
    private static final class Sprites implements SpriteSet {
        private final ParticleType<?> type;
        private List<TextureAtlasSprite> sprites;

        Sprites(ParticleType<?> type) {
            this.type = type;
        }

        private List<TextureAtlasSprite> sprites() {
            if (sprites == null) {
                sprites = new ArrayList<>();
                ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
                if (id != null) {
                    String path = "assets/" + id.m_135827_() + "/particles/" + id.m_135815_() + ".json";
                    try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
                        if (in != null) {
                            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            JsonArray textures = json.getAsJsonArray("textures");
                            for (JsonElement texture : textures) {
                                sprites.add(new TextureAtlasSprite(new ResourceLocation(texture.getAsString())));
                            }
                        }
                    } catch (Exception e) {
                        // an unreadable file leaves the set with the fallback sprite
                    }
                }
                if (sprites.isEmpty()) {
                    sprites.add(new TextureAtlasSprite(id != null ? id : new ResourceLocation("minecraft", "missingno")));
                }
            }
            return sprites;
        }

        @Override
        public TextureAtlasSprite m_5819_(int index, int max) {
            List<TextureAtlasSprite> all = sprites();
            // This stub gives the first frame for max <= 0 and clamps the index into range. The
            // game divides without a guard, so a max of 0 throws and an index past max goes out of
            // range.
            return all.get(max <= 0 ? 0 : (int) Math.min(all.size() - 1, Math.max(0, (long) index * (all.size() - 1) / max)));
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            List<TextureAtlasSprite> all = sprites();
            return all.get(random.m_188503_(all.size()));
        }
    }
}
