// SKELETON: stand-in not written yet.
package yesman.epicfight.config;

public class ClientConfig {
}
