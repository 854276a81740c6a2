/*
 * Declares no members; in this package the simple name resolves here, not to Android's.
 */
package com.veldavex.sdk.utils;

public class SharedPreferences {
}
