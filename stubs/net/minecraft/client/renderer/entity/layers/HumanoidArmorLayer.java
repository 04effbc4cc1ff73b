// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws worn armour: for each armour piece, the outer model (the inner one for leggings) posed like the
 * parent, showing only that slot's parts, in the armour-cutout type of the material's texture.
 */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    /**
     * The model manager is dropped in this stub; Minecraft keeps it for armour trims.
     */
    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
                EquipmentSlot.HEAD}) {
            ItemStack stack = entity.m_6844_(slot);
            if (!(stack.m_41720_() instanceof ArmorItem armor)) {
                continue;
            }
            // Unlike Minecraft, this stub does not check that the armour item's own slot matches
            // this slot before drawing it.
            A model = slot == EquipmentSlot.LEGS ? innerModel : outerModel;
            m_117386_().m_102872_(model);
            model.m_8009_(false);
            switch (slot) {
                case HEAD -> {
                    model.f_102808_.f_104207_ = true;
                    model.f_102809_.f_104207_ = true;
                }
                case CHEST -> {
                    model.f_102810_.f_104207_ = true;
                    model.f_102811_.f_104207_ = true;
                    model.f_102812_.f_104207_ = true;
                }
                case LEGS -> {
                    model.f_102810_.f_104207_ = true;
                    model.f_102813_.f_104207_ = true;
                    model.f_102814_.f_104207_ = true;
                }
                default -> {
                    model.f_102813_.f_104207_ = true;
                    model.f_102814_.f_104207_ = true;
                }
            }
            String material = armor.m_40401_().m_6082_();
            String domain = "minecraft";
            int split = material.indexOf(':');
            if (split != -1) {
                domain = material.substring(0, split);
                material = material.substring(split + 1);
            }
            String path = domain + ":textures/models/armor/" + material + "_layer_" + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png";
            path = ForgeHooksClient.getArmorTexture(entity, stack, path, slot, null);
            // Only the base layer is drawn: leather dye tint, trims and the enchantment glint,
            // which Minecraft adds, are skipped.
            model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110431_(ResourceLocation.m_135820_(path))), packedLight,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
