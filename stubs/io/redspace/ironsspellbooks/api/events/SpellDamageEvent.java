// SKELETON: stand-in not written yet.
package io.redspace.ironsspellbooks.api.events;

public class SpellDamageEvent {
}
