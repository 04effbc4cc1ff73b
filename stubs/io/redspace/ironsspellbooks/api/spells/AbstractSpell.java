// Stand-in for Iron's Spells 'n Spellbooks (not served here): only the members this mod calls.
package io.redspace.ironsspellbooks.api.spells;

/** A spell; each spell belongs to a school. */
public abstract class AbstractSpell {
    /** The spell's school of magic. */
    public abstract SchoolType getSchoolType();
}
