// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.client.mesh.HumanoidMesh;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/** Draws the local player's animated body in first person. */
public class FirstPersonRenderer extends PatchedLivingEntityRenderer<LocalPlayer, AbstractClientPlayerPatch<LocalPlayer>,
        HumanoidModel<LocalPlayer>, LivingEntityRenderer<LocalPlayer, HumanoidModel<LocalPlayer>>, HumanoidMesh> {
    // Made by the render engine.
    public FirstPersonRenderer() {
        super(Meshes.BIPED);
    }
}
