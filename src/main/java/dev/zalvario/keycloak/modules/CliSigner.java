/*
 * Signs a string by writing it to a temporary file, running the openssl smime signing command on
 * it as a child process, and reading back the DER output file, which is returned URL-safe Base64
 * encoded. The certificate path, key path and passphrase are instance fields. The constructor may
 * replace them from the environment. signString then uses them to build the command line and the
 * child environment.
 */
package dev.zalvario.keycloak.modules;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CliSigner implements Signer {

    private static final Logger LOGGER = Logger.getLogger(CliSigner.class.getName());

    /**
     * Signs a fixed sample string once and prints the encoded result.
     */
    public static void main(String[] args){
        Signer s = new CliSigner();
        String data = "aaa";
        System.out.println(s.signString(data));
    }

    /**
     * The environment is read only here: KEYPATH and CRTPATH replace the defaults only when they
     * name an existing file, while KEYPASS is taken whenever it is set, and is logged masked.
     */
    public CliSigner() {
        LOGGER.setLevel(Level.CONFIG);
        String v = System.getenv("KEYPATH");
        if (v != null && new File(v).exists()) {
            LOGGER.config("KEYPATH :" + v);
            KEYPATH = v;
        }

        v = System.getenv("CRTPATH");
        if (v != null && new File(v).exists()) {
            LOGGER.config("CRTPATH :" + v);
            CRTPATH = v;
        }

        v = System.getenv("KEYPASS");
        if (v != null) {
            LOGGER.config("KEYPASS : ***");
            KEYPASS = v;
        }

    }


    /**
     * Does not wait: exitValue throws IllegalThreadStateException while the process is still
     * running, so that exception means alive.
     */
    public static boolean isAlive(Process p) {
        try
        {
            p.exitValue();
            return false;
        } catch(IllegalThreadStateException e) {
            return true;
        }
    }

    String CRTPATH = "/etc/private/crt.pem";
    String KEYPATH = "/etc/private/key.pem";
    String KEYPASS = "1";

    /**
     * The four %s slots are filled in order: certificate, key, input file, output file; -passin
     * env:KEYPASS makes openssl read the passphrase from the child's environment rather than the
     * command line.
     */
    String CMD = "/usr/local/ssl/bin/openssl smime -sign -outform DER -binary -noattr -signer %s -inkey %s -passin env:KEYPASS -in %s -out %s";

    @Override
    public String signString(String data) {
        byte[] bufferArray = new byte[4000];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        File dataFile = null;
        File signFile = null;
        byte[] sign = null;

        try {
            dataFile = File.createTempFile("data", ".txt");
            signFile = File.createTempFile("sign", ".sgn");

            writeData(data, dataFile);
            ProcessBuilder builder = new ProcessBuilder(prepare(dataFile, signFile));
            // Stderr is merged into stdout so that one buffer holds all openssl messages, and a
            // non-zero exit reports them in its exception text.
            builder.redirectErrorStream(true);
            builder.environment().put("KEYPASS", KEYPASS);

            Process process = builder.start();

            InputStream out = process.getInputStream();

            // drain the process output until it exits
            while (isAlive(process)) {
                // Reading only what available() reports keeps read from blocking, so the loop
                // keeps polling isAlive.
                int no = out.available();
                if (no > 0)
                {
                    int n = out.read(bufferArray, 0, Math.min(no, bufferArray.length));
                    buffer.write(bufferArray, 0, n);
                }
            }
            // Copies any output still left in the pipe after the process has exited.
            out.transferTo(buffer);
            if (process.exitValue() != 0) {
                throw new IOException("openssl failed: " + buffer);
            }

            sign = Files.readAllBytes(signFile.toPath());

        } catch (Exception e) {
            // Any failure is only logged, leaving sign null.
            LOGGER.warning(e.toString());
        } finally {
            // Temporary files are kept only when the logger admits FINER, which the CONFIG level
            // set in the constructor does not.
            if (!LOGGER.isLoggable(Level.FINER)) {
                if (dataFile != null && dataFile.exists()) {
                    dataFile.delete();
                }
                if (signFile != null && signFile.exists()) {
                    signFile.delete();
                }
            }
        }
        // The URL-safe alphabet uses '-' and '_' instead of '+' and '/', and keeps '=' padding.
        return Base64.getUrlEncoder().encodeToString(sign);
    }

    private void writeData(String data, File dataFile) throws IOException {
        // FileWriter here uses the platform default charset.
        BufferedWriter writer = new BufferedWriter(new FileWriter(dataFile, true));
        writer.append(data);
        writer.close();
    }

    private String[] prepare(File dataFile, File signFile) throws IOException {
        String cmd = String.format(CMD, CRTPATH, KEYPATH, dataFile.getCanonicalPath(), signFile.getCanonicalPath());
        LOGGER.config(cmd);
        // Splitting on single spaces gives ProcessBuilder one argument per token, with no shell
        // involved.
        return cmd.split(" ");
    }

}
