// SKELETON: stand-in not written yet.
package io.redspace.ironsspellbooks.damage;

public class SpellDamageSource {
}
