// SKELETON: stand-in not written yet.
package io.redspace.ironsspellbooks.api.registry;

public class AttributeRegistry {
}
