package dev.zalvario.keycloak.modules;

import java.security.cert.X509Certificate;

public class SignerFactory {

    public static Signer getSigner(String type) {
        X509Certificate cert = null;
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
