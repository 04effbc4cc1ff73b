// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * The render layer that draws worn curios: each visible worn stack through the renderer
 * registered for its item. Curios adds it to the player renderers when they are built (AddLayers).
 */
public class CuriosLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RenderLayerParent<T, M> parent;

    public CuriosLayer(RenderLayerParent<T, M> parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        CuriosApi.getCuriosInventory(entity).resolve().ifPresent(curios -> {
            for (SlotResult worn : curios.findCurios(stack -> !stack.m_41619_())) {
                if (!worn.slotContext().visible()) continue;
                CuriosRendererRegistry.getRenderer(worn.stack().m_41720_()).ifPresent(renderer -> renderer.render(
                        worn.stack(), worn.slotContext(), poseStack, parent, buffer, packedLight, limbSwing,
                        limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch));
            }
        });
    }

    /** Curios' client handler, on the mod bus the loader hands it: the layer goes on each player renderer. */
    @Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class AddToPlayers {
        @SubscribeEvent
        public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                renderer.m_115326_(new CuriosLayer<>(renderer));
            }
        }
    }
}
