// SKELETON: stand-in not written yet.
package com.github.alexmodguy.retrodamageindicators;

public class RetroDamageIndicators {
}
