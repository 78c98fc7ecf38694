package com.solnolia.droid.util.logging;

/**
 * Has no members; the override lives in CrashConfig$1.
 */
public final class CrashConfig {
}
