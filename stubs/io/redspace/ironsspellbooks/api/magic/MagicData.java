// SKELETON: stand-in not written yet.
package io.redspace.ironsspellbooks.api.magic;

public class MagicData {
}
