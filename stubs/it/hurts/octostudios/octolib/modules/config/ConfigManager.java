// SKELETON: stand-in not written yet.
package it.hurts.octostudios.octolib.modules.config;

public class ConfigManager {
}
