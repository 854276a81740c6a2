/*
 * Validates user-entered fields; only email is checked, by matching Android's built-in address
 * pattern against the whole string.
 */
package com.veldavex.sdk.utils;

import android.util.Patterns;

public class FieldValidator {

    /**
     * True when the whole text is an email address such as "name@example.com"; null gives false.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
