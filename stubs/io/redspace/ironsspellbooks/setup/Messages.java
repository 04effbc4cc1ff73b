// SKELETON: stand-in not written yet.
package io.redspace.ironsspellbooks.setup;

public class Messages {
}
