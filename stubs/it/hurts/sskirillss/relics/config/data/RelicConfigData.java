// SKELETON: stand-in not written yet.
package it.hurts.sskirillss.relics.config.data;

public class RelicConfigData {
}
