/*
 * Tests whether a string is null or blank after trimming whitespace.
 */
package dev.zalvario.keycloak.modules;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

}
