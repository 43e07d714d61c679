/*
 * Tests a command-line activation client by running its main with standard output captured, then
 * checking the printed text and the files left behind. The first test starts a local HTTP server
 * on port 8000 that records each POSTed body and answers 403. It runs the client twice and
 * decrypts the first body with the private half of a freshly generated global key. The second test
 * feeds one bad input at a time, and the third pins the hash helper's output.
 */
package tv.sage.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SageTVActivationClientTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Replaces System.out with an in-memory stream while main runs and restores it in finally, so an
   * exception still leaves the real output in place; returns everything main printed.
   */
  private static String run(String... args)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      SageTVActivationClient.main(args);
    }
    finally
    {
      System.setOut(out);
    }
    return buf.toString();
  }

  /**
   * Generates a 1024-bit RSA pair and writes only the encoded public half under the name the
   * client reads; the caller keeps the pair so it can decrypt what the client sends.
   */
  private static KeyPair writeGlobalKey(File dir) throws Exception
  {
    KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
    kg.initialize(1024);
    KeyPair global = kg.generateKeyPair();
    Files.write(new File(dir, "GlobalSageTVActivation.public.key").toPath(), global.getPublic().getEncoded());
    return global;
  }

  @Test
  public void activationSendsLicenceMacAndLocalKeyAndReportsRefusal() throws Exception
  {
    File licence = tmp.newFile("licence.txt");
    Files.writeString(licence.toPath(), "LICENCE-1234\nsecond line\n");
    File dir = tmp.newFolder("keys");
    KeyPair global = writeGlobalKey(dir);
    String activation = new File(tmp.getRoot(), "activation.key").getPath();

    // A Vector, since the server's handler thread adds to it while the test thread reads it.
    final List<byte[]> posted = new Vector<byte[]>();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
    server.createContext("/linuxactivation", exchange ->
    {
      posted.add(exchange.getRequestBody().readAllBytes());
      // A length of -1 sends the 403 with no response body.
      exchange.sendResponseHeaders(403, -1);
      exchange.close();
    });
    server.start();
    String out;
    byte[] publicKey;
    byte[] privateKey;
    try
    {
      out = run(licence.getPath(), dir.getPath(), activation, "localhost");
      publicKey = Files.readAllBytes(new File(dir, "SageTV.public.key").toPath());
      privateKey = Files.readAllBytes(new File(dir, "SageTV.private.key").toPath());

      // With the local keys already present, a second run must not print "Generating" and must
      // leave both key files byte-for-byte unchanged.
      String again = run(licence.getPath(), dir.getPath(), activation, "localhost");
      assertFalse(again, again.contains("Generating"));
      assertArrayEquals(publicKey, Files.readAllBytes(new File(dir, "SageTV.public.key").toPath()));
      assertArrayEquals(privateKey, Files.readAllBytes(new File(dir, "SageTV.private.key").toPath()));
    }
    finally
    {
      server.stop(0);
    }
    assertTrue(out, out.contains("Generating RSA public/private keys"));
    assertTrue(out, out.contains("403"));
    assertFalse(out, out.contains("SUCCESS"));

    // Decrypt the first run's request in 128 byte blocks
    assertEquals(2, posted.size());
    byte[] body = posted.get(0);
    // A 1024-bit key yields 128-byte ciphertext blocks, so the body must be a whole number of
    // them; each block is decrypted on its own and the plaintexts are joined.
    assertEquals(0, body.length % 128);
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.DECRYPT_MODE, global.getPrivate());
    ByteArrayOutputStream clear = new ByteArrayOutputStream();
    for (int i = 0; i < body.length; i += 128)
      clear.write(c.doFinal(body, i, 128));
    // The plaintext holds three '|'-separated fields: the licence file's first line only, a
    // colon-separated hex field, and the local public key written as two lowercase hex digits per
    // byte.
    String[] parts = clear.toString().split("\\|");
    assertEquals(3, parts.length);
    assertEquals("LICENCE-1234", parts[0]);
    assertTrue(parts[1], parts[1].matches("\\p{XDigit}{2}(:\\p{XDigit}{2})+"));
    StringBuilder hex = new StringBuilder();
    for (byte b : publicKey)
      hex.append(String.format("%02x", b & 0xff));
    assertEquals(hex.toString(), parts[2]);
    // The client also writes ".kmsc" in the working directory, holding the hash of the hex field
    // followed by a colon.
    assertEquals(SageTVActivationClient.oneWayEncrypt(parts[1] + ":"), Files.readString(new File(".kmsc").toPath()));
  }

  @Test
  public void eachWrongInputHasItsOwnMessage() throws Exception
  {
    File licence = tmp.newFile("licence.txt");
    Files.writeString(licence.toPath(), "LICENCE-1234\n");
    File dir = tmp.newFolder("keys");
    String activation = new File(tmp.getRoot(), "activation.key").getPath();
    String missing = new File(tmp.getRoot(), "missing").getPath();

    // With only two arguments, the client prints usage text; each later call breaks exactly one
    // input.
    assertTrue(run(licence.getPath(), dir.getPath()).startsWith("Usage:"));
    assertTrue(run(missing, dir.getPath(), activation).contains("Error: LicenseKeyFile " + missing + " does not exist!"));
    assertTrue(run(licence.getPath(), missing, activation).contains("Error: genKeyDir " + missing + " does not exist!"));
    assertTrue(run(licence.getPath(), dir.getPath(), activation).contains("Global Public Key File is missing"));
    Files.writeString(new File(dir, "GlobalSageTVActivation.public.key").toPath(), "no key");
    assertTrue(run(licence.getPath(), dir.getPath(), activation).contains("Error loading SageTV's global public key"));
    // These failures happen before any key is generated, so no local key files and no activation
    // file exist.
    assertFalse(new File(dir, "SageTV.public.key").exists());
    assertFalse(new File(dir, "SageTV.private.key").exists());
    assertFalse(new File(activation).exists());

    writeGlobalKey(dir);
    // Once the global key is valid, a directory given as the activation file path triggers the
    // access error.
    assertTrue(run(licence.getPath(), dir.getPath(), dir.getPath()).contains("Error accessing activationKeyFile"));
  }

  @Test
  public void oneWayEncryptIsUpperCaseHexMd5()
  {
    // "abc" gives its MD5 digest in uppercase hex, while null and empty input both give an empty
    // string.
    assertEquals("900150983CD24FB0D6963F7D28E17F72", SageTVActivationClient.oneWayEncrypt("abc"));
    assertEquals("", SageTVActivationClient.oneWayEncrypt(null));
    assertEquals("", SageTVActivationClient.oneWayEncrypt(""));
  }
}
