// Stand-in for Iron's Spells 'n Spellbooks (not served here): only the members this mod calls.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.resources.ResourceLocation;

/** A school of magic, named by its id. */
public class SchoolType {
    private final ResourceLocation id;

    // host: a school with this id (e.g. SchoolRegistry.BLOOD_RESOURCE).
    public SchoolType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }
}
