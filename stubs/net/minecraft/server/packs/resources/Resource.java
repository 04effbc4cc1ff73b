// SKELETON: stand-in not written yet.
package net.minecraft.server.packs.resources;

public class Resource {
}
