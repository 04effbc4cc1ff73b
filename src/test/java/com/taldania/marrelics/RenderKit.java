package com.taldania.marrelics;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** What the render tests (J41-J44) share: a plain creature, and one frame read back as vertices per render type. */
final class RenderKit {
    /** A zombie-sized mob with no goals. */
    static final class Dummy extends Monster {
        @SuppressWarnings("unchecked")
        Dummy(EntityType<?> type, Level level) {
            super((EntityType<? extends Monster>) type, level);
        }
    }

    static final EntityType<Dummy> DUMMY = EntityType.Builder.<Dummy>m_20704_(Dummy::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.95F).m_20712_("render_dummy");

    private RenderKit() {
    }

    /** A dummy added to the level at (x, 0, z). */
    static Dummy dummy(ServerLevel level, double x, double z) {
        Dummy dummy = DUMMY.m_20615_(level);
        dummy.m_6034_(x, 0.0D, z);
        level.m_7967_(dummy);
        return dummy;
    }

    /** Draws one frame (from behind the player when thirdPerson) and returns what it drew. */
    static Map<String, Integer> frame(Minecraft mc, boolean thirdPerson) {
        mc.f_91066_.setCameraType(thirdPerson ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
        try {
            mc.renderFrame(0.5F);
        } finally {
            mc.f_91066_.setCameraType(CameraType.FIRST_PERSON);
        }
        return drawn(mc);
    }

    /** Vertices per render type (its name, with its texture) written or drawn since the frame began. */
    static Map<String, Integer> drawn(Minecraft mc) {
        Map<String, Integer> drawn = new LinkedHashMap<>();
        for (Map.Entry<RenderType, BufferBuilder> e : mc.m_91269_().m_110104_().recorded().entrySet())
            drawn.merge(e.getKey().toString(), e.getValue().vertices().size(), Integer::sum);
        for (Map.Entry<RenderType, List<BufferBuilder.Vertex>> e : RenderType.drawn().entrySet())
            drawn.merge(e.getKey().toString(), e.getValue().size(), Integer::sum);
        return drawn;
    }

    /** Vertices drawn in render types whose name contains the given text (e.g. a texture file). */
    static int count(Map<String, Integer> drawn, String name) {
        return drawn.entrySet().stream().filter(e -> e.getKey().contains(name)).mapToInt(Map.Entry::getValue).sum();
    }
}
