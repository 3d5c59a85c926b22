/*
 * Makes the RSA test key and self-signed certificate with the openssl command and checks detached
 * DER signatures with it. Each check runs openssl as a child process and reads only its exit code,
 * so openssl must be on the PATH and KEYPATH, CRTPATH and KEYPASS must be set in the environment;
 * an unset KEYPATH makes new File throw NullPointerException.
 */
package dev.zalvario.keycloak.modules;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

// The key and certificate at KEYPATH/CRTPATH (set by surefire), and openssl's check of a signature.
public class TestKeys {

    public static void create() throws Exception {
        File key = new File(System.getenv("KEYPATH"));
        // Once the key exists it is reused, so every test class can call create and the key is
        // made only by the first.
        if (key.exists()) {
            return;
        }
        key.getParentFile().mkdirs();
        // The certificate is valid for one day, and the key is encrypted with KEYPASS, which the
        // signer under test must then supply.
        if (openssl("req", "-x509", "-newkey", "rsa:2048", "-days", "1", "-subj", "/CN=esia-test",
                "-keyout", key.getPath(), "-out", System.getenv("CRTPATH"), "-passout", "pass:" + System.getenv("KEYPASS")) != 0) {
            throw new IllegalStateException("openssl could not make the test key");
        }
    }

    public static boolean verifies(String signature, String data) throws Exception {
        Path dir = Files.createTempDirectory("verify");
        // The signature must be URL-safe Base64; a + or / in it makes decode throw
        // IllegalArgumentException.
        Path signed = Files.write(dir.resolve("sign.der"), Base64.getUrlDecoder().decode(signature));
        Path content = Files.writeString(dir.resolve("data.txt"), data);
        // -noverify skips checking the certificate chain and -binary keeps the content bytes as
        // written, so the exit code 0 depends only on the signature matching data.txt.
        return openssl("smime", "-verify", "-inform", "DER", "-binary", "-noverify",
                "-in", signed.toString(), "-content", content.toString(), "-out", "/dev/null") == 0;
    }

    private static int openssl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        // Output and errors are merged and discarded, so the child can't stall on a full pipe
        // before waitFor returns its exit code.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor();
    }
}
