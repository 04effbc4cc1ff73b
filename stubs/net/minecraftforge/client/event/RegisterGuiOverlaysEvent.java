// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Lets mods place HUD overlays among the existing ones. */
public class RegisterGuiOverlaysEvent extends Event {
    private final List<NamedGuiOverlay> ordered;
    private final String modId;

    /** host: posted by the client registration hook with the current order and the mod id for new ids. */
    public RegisterGuiOverlaysEvent(List<NamedGuiOverlay> ordered, String modId) {
        this.ordered = new ArrayList<>(ordered);
        this.modId = modId;
    }

    /** Places an overlay right after another one (at the end when that one is unknown). */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        NamedGuiOverlay named = new NamedGuiOverlay(new ResourceLocation(modId, id), overlay);
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(other)) {
                ordered.add(i + 1, named);
                return;
            }
        }
        ordered.add(named);
    }

    /** host: the order after registration. */
    public List<NamedGuiOverlay> ordered() {
        return Collections.unmodifiableList(ordered);
    }
}
