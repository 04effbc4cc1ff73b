// SKELETON: stand-in not written yet.
package net.minecraftforge.client.event;

public class RegisterParticleProvidersEvent {
}
