package dev.zalvario.keycloak.modules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignerFactoryTest {

    @BeforeAll
    static void keys() throws Exception {
        TestKeys.create();
    }

    @Test
    void signatureVerifiesForItsDataOnly() throws Exception {
        String data = "openid fullname2026.12.11 10:00:00 +0000DEMOstate";
        String signature = SignerFactory.getSigner("OPENSSL").signString(data);

        assertTrue(TestKeys.verifies(signature, data));
        assertFalse(TestKeys.verifies(signature, data + "x"));
    }
}
