// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** The client settings the mod reads. */
public class Options {
    /** hideGui. */
    public boolean f_92062_;
    /** keyDrop (Q). */
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", InputConstants.Type.KEYSYM, 81, "key.categories.inventory");
    /** keyAttack (left mouse). */
    final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.KEYSYM, -100, "key.categories.gameplay");
    /** keyUse (right mouse). */
    final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.KEYSYM, -99, "key.categories.gameplay");
    private CameraType cameraType = CameraType.FIRST_PERSON;
    /**
     * Starts with the drop key alone; Minecraft's list holds every vanilla mapping, attack and use
     * included.
     */
    private final java.util.List<KeyMapping> keyMappings = new java.util.ArrayList<>(java.util.List.of(f_92094_));

    Options() {
    }

    /** getCameraType. */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** host: adds a key mapping to the options (the client registration hook adds the mod's). */
    public void addKeyMapping(KeyMapping mapping) {
        keyMappings.add(mapping);
    }

    /** host: every key mapping. */
    public java.util.List<KeyMapping> keyMappings() {
        return java.util.Collections.unmodifiableList(keyMappings);
    }

    /** host: switches the camera (first or third person). */
    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }
}
