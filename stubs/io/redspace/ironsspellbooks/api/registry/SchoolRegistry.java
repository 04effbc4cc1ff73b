// Stand-in for Iron's Spells 'n Spellbooks (not served here): only the members this mod calls.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.resources.ResourceLocation;

/** Ids of the schools of magic. */
public class SchoolRegistry {
    /** Id of the blood school. */
    public static final ResourceLocation BLOOD_RESOURCE = new ResourceLocation("irons_spellbooks", "blood");
}
