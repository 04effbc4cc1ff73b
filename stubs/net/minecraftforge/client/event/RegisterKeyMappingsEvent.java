// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Lets mods add key mappings to the options. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    /** host: posted by the client registration hook. */
    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    /** host: what was registered. */
    public List<KeyMapping> mappings() {
        return Collections.unmodifiableList(mappings);
    }
}
