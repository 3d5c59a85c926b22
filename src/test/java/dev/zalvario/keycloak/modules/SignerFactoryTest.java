/*
 * Checks the OPENSSL signer from SignerFactory against the key made by TestKeys: a signature must
 * verify for exactly the data signed, signing must leave no new data*.txt or sign*.sgn files in
 * the system temp directory, and a wrong key password must end in an exception.
 */
package dev.zalvario.keycloak.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignerFactoryTest {

    /**
     * && binds tighter than ||, so a name matches if it is either data*.txt or sign*.sgn.
     */
    private static final FilenameFilter SIGNER_FILES = (dir, name) ->
            name.startsWith("data") && name.endsWith(".txt") || name.startsWith("sign") && name.endsWith(".sgn");

    @BeforeAll
    static void keys() throws Exception {
        TestKeys.create();
    }

    @Test
    void signatureVerifiesForItsDataOnly() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        int before = tmp.list(SIGNER_FILES).length;
        String data = "openid fullname2026.12.11 10:00:00 +0000DEMOstate";
        String signature = SignerFactory.getSigner("OPENSSL").signString(data);

        assertTrue(TestKeys.verifies(signature, data));
        // One extra character must fail, so the signature covers the exact bytes given.
        assertFalse(TestKeys.verifies(signature, data + "x"));
        assertEquals(before, tmp.list(SIGNER_FILES).length);
    }

    @Test
    void failedSigningIsNoSignature() {
        CliSigner signer = (CliSigner) SignerFactory.getSigner("OPENSSL");
        // KEYPASS is a public field of this signer instance; with it wrong, signString must throw
        // rather than return a string.
        signer.KEYPASS = "wrong";

        assertThrows(Exception.class, () -> signer.signString("aaa"));
    }
}
