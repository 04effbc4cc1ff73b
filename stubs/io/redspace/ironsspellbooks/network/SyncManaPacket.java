// SKELETON: stand-in not written yet.
package io.redspace.ironsspellbooks.network;

public class SyncManaPacket {
}
