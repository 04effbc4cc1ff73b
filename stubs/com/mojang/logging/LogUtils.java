// SKELETON: stand-in not written yet.
package com.mojang.logging;

public class LogUtils {
}
