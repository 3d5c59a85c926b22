/*
 * Maps a signer type name to an implementation; null becomes empty, and every value, listed or
 * not, yields a new CliSigner.
 */
package dev.zalvario.keycloak.modules;

public class SignerFactory {

    public static Signer getSigner(String type) {
        String realType = type;
        if (null == realType) {
            realType = "";
        }
        switch (realType) {
            case "JCP":
            case "JCSP":
            case "OPENSSL":
            default:
                return new CliSigner();
        }
    }

}
