// SKELETON: stand-in not written yet.
package io.redspace.ironsspellbooks.api.spells;

public class SchoolType {
}
