// SKELETON: stand-in not written yet.
package yesman.epicfight.client;

public class ClientEngine {
}
