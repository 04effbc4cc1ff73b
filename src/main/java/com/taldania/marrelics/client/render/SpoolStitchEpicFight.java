package com.taldania.marrelics.client.render;

import net.minecraftforge.event.TickEvent;

import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.renderer.FirstPersonRenderer;

/**
 * Hooks {@link SpoolStitchPatchedLayer} into Epic Fight's first-person renderer. The live renderer
 * instance is tracked and the layer attached again whenever that instance changes.
 */
public final class SpoolStitchEpicFight {

    private static FirstPersonRenderer attached;

    private SpoolStitchEpicFight() {}

    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Checked only at the start of a render tick, so the layer is in place before that frame's
        // drawing.
        if (event.phase != TickEvent.Phase.START) return;
        RenderEngine renderEngine = ClientEngine.getInstance().renderEngine;
        if (renderEngine == null) return;

        FirstPersonRenderer first = renderEngine.getFirstPersonRenderer();
        // Comparing by identity attaches the layer once per renderer instance; a rebuilt renderer
        // gets it again.
        if (first == null || first == attached) return;

        first.addPatchedLayer(SpoolStitchLayer.class, new SpoolStitchPatchedLayer(first));
        attached = first;
    }
}
