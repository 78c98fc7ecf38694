package com.solnolia.droid.util.Logger;

/**
 * Has no members; the override lives in CrashConfig$1.
 */
public final class CrashConfig {
}
