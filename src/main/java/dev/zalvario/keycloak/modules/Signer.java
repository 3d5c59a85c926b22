/*
 * Contract for turning a string into an encoded signature string.
 */
package dev.zalvario.keycloak.modules;

public interface Signer {
    String signString(String data);
}
