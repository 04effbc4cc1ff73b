// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Event;

/** Keyboard and mouse input in game. */
public abstract class InputEvent extends Event {
    InputEvent() {
    }

    /** A key was pressed, repeated or released (GLFW action). */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        /** host: posted by the integrated client's key input. */
        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() {
            return key;
        }

        public int getAction() {
            return action;
        }
    }

    /** Attack, use or pick-block was triggered; cancelling stops it. */
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        /** host: posted by the integrated client's attack and use input. */
        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        /**
         * The value is stored, but nothing in this stub reads it, unlike Forge, where
         * shouldSwingHand returns it.
         */
        public void setSwingHand(boolean value) {
            handSwing = value;
        }

    }
}
