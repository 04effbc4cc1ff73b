package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.config.ClientConfig;

/**
 * Проверки для анимированной модели Epic Fight от первого лица.
 */
final class EpicFightFirstPerson {
    private EpicFightFirstPerson() {}

    /**
     * Рисует ли Epic Fight модель собственного игрока, которую камера видит изнутри.
     * Только вне прохода теней, для локального игрока в режиме Epic Fight
     * с включённой анимированной моделью от первого лица.
     */
    static boolean drawsUnseenModel(LivingEntity entity, PoseStack poseStack) {
        // Returns false during the shadow pass, so the shadow map still sees the model.
        if (ShaderPass.shadow() || !OwnWearer.behindCamera(entity)) return false;
        LocalPlayerPatch local = ClientEngine.getInstance().getPlayerPatch();
        if (local == null || local.getOriginal() != entity) return false;
        if (!local.isEpicFightMode() || !ClientConfig.enableAnimatedFirstPersonModel) return false;

        // смещение текущей матрицы позы
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // The translation column of the pose matrix is where the model is being drawn relative to
        // the camera.
        return OwnWearer.seenFromWithin(entity, new Vector3f(matrix.m30(), matrix.m31(), matrix.m32()));
    }
}
