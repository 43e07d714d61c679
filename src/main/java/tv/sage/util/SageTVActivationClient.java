/*
 * Runs a command-line license activation and writes the server's activation key to a file. It
 * loads a global RSA public key and makes sure a local RSA key pair exists in the key directory,
 * generating one if needed. It builds a '|'-separated string from the license file's first line,
 * the first MAC address in ipconfig or ifconfig output, and the local public key in hex. That
 * string is encrypted with the global key and posted to the server, and the reply is decrypted
 * with the local private key. The steps run in order, and any failure prints a message and
 * returns, so a later step runs only after every earlier one succeeded.
 */
package tv.sage.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class SageTVActivationClient
{
  public static String SERVER = "download.vendor.example";

  /**
   * Arguments are the license key file, the key directory and the activation key output file, plus
   * an optional server host; any other argument count prints usage and does nothing.
   */
  public static void main(String[] inArgs)
  {
    if (!(inArgs.length == 3 || inArgs.length == 4))
    {
      System.out.println("Usage: COMMAND licenseKeyFile genKeyDir activationKeyFile");
      return;
    }

    if (inArgs.length == 4)
      SERVER = inArgs[3];

    File licenseFile = new File(inArgs[0]);

    if (!licenseFile.isFile())
    {
      System.out.println("Error: LicenseKeyFile " + inArgs[0] + " does not exist!");
      return;
    }

    System.out.println("License Key File: " + licenseFile);

    File genKeyDir = new File(inArgs[1]);

    if (!genKeyDir.isDirectory())
    {
      System.out.println("Error: genKeyDir " + inArgs[1] + " does not exist!");
      return;
    }

    System.out.println("Public/Private Key Generation Directory: " + genKeyDir);

    // The global public key must already be in the key directory; this code reads it but never
    // creates it.
    File globalPublicKeyFile = new File(genKeyDir, "GlobalSageTVActivation.public.key");

    if (!globalPublicKeyFile.isFile())
    {
      System.out.println("Error: SageTV Global Public Key File is missing: " + globalPublicKeyFile);
      return;
    }

    PublicKey globalPublicKey;
    try
    {
      FileInputStream fis = new FileInputStream(globalPublicKeyFile);
      byte[] inBuf = new byte[fis.available()];
      fis.read(inBuf);
      fis.close();

      // The raw file bytes are taken as an X.509 encoding, the same form that getEncoded produces
      // for RSA public keys.
      X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(inBuf);
      KeyFactory factory = KeyFactory.getInstance("RSA");
      globalPublicKey = factory.generatePublic(pubKeySpec);
    }
    catch (Exception e)
    {
      System.out.println("Error loading SageTV's global public key from " + globalPublicKeyFile + " of: " + e);
      return;
    }

    System.out.println("Loaded SageTV's global public RSA key.");

    File publicKeyFile = new File(genKeyDir, "SageTV.public.key");
    File privKeyFile = new File(genKeyDir, "SageTV.private.key");

    try
    {
      PrivateKey privateKey;
      PublicKey publicKey;

      if (!publicKeyFile.isFile() || !privKeyFile.isFile())
      {
        System.out.println("Public/private key files do not exist. Generating RSA public/private keys for local SageTV install...");
        KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte RSA blocks, which is the block size the reply decryption
        // below steps by.
        kg.initialize(1024, SecureRandom.getInstance("SHA1PRNG"));
        KeyPair kp = kg.generateKeyPair();
        privateKey = kp.getPrivate();
        publicKey = kp.getPublic();

        OutputStream fos = new FileOutputStream(publicKeyFile);
        fos.write(publicKey.getEncoded());
        fos.close();
        System.out.println("Wrote out public key to file:" + publicKeyFile);

        fos = new FileOutputStream(privKeyFile);
        fos.write(privateKey.getEncoded());
        fos.close();
        System.out.println("Wrote out private key to file:" + privKeyFile);
      }
    }
    catch (Exception e)
    {
      System.out.println("ERROR with cryptography system:" + e);
      System.out.println("Please contact support@vendor.example about this problem.");
      return;
    }

    try
    {
      // Opening and closing the output file here shows it can be written before any network work
      // is done; it also creates or empties the file.
      FileOutputStream fos = new FileOutputStream(inArgs[2]);
      fos.close();
      fos = null;
    }
    catch (IOException e)
    {
      System.out.println("Error accessing activationKeyFile " + inArgs[2] + ":" + e.toString());
      return;
    }

    // Looks good...let's read in the license file
    String baseInfo = "";
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(licenseFile));
      // Only the first line is used. On an empty file readLine returns null, so the string
      // concatenation adds the text "null".
      String line = br.readLine();
      baseInfo = baseInfo + line;
      br.close();
    }
    catch (Exception e)
    {
      System.out.println("ERROR reading the license key file " + licenseFile + " of: " + e);
      return;
    }

    baseInfo = baseInfo + '|';

    // ipconfig separates MAC bytes with dashes and ifconfig with colons, so the pattern follows
    // the OS. Each pattern matches five hex pairs, so for 00:1A:2B:3C:4D:5E the captured text is
    // 00:1A:2B:3C:4D.
    boolean windowsMode = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
    final Pattern macPattern = (windowsMode) ? Pattern.compile("(\\p{XDigit}\\p{XDigit}\\-\\p{XDigit}\\p{XDigit}\\-\\p{XDigit}\\p{XDigit}\\-\\p{XDigit}\\p{XDigit}\\-\\p{XDigit}\\p{XDigit})")
        : Pattern.compile("(\\p{XDigit}\\p{XDigit}\\:\\p{XDigit}\\p{XDigit}\\:\\p{XDigit}\\p{XDigit}\\:\\p{XDigit}\\p{XDigit}\\:\\p{XDigit}\\p{XDigit})");
    // A one-element array lets the anonymous reader thread store its result where this method can
    // read it after join.
    final String[] macAddress = new String[1];
    try
    {
      final Process process = Runtime.getRuntime().exec((windowsMode) ? "ipconfig /all" : "ifconfig", null, null);

      // Reads stdout to the end but keeps only the first match. Reading every line stops the child
      // process from blocking on a full output pipe.
      Thread inputConsumer = new Thread("InputStreamConsumer")
      {
        public void run()
        {
          try
          {
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = null;
            macAddress[0] = null;
            while (null != (line = br.readLine()))
            {
              Matcher m = macPattern.matcher(line);
              if ((macAddress[0] == null) && m.find())
              {
                macAddress[0] = m.group(1);
              }
            }
            br.close();
          }
          catch (Exception e)
          {
          }
        }
      };
      inputConsumer.setDaemon(true);
      inputConsumer.start();

      // Drains stderr and discards it, so the process cannot stall on a full error pipe while
      // stdout is being read.
      Thread errorConsumer = new Thread("ErrorStreamConsumer")
      {
        public void run()
        {
          try
          {
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line = null;
            while (null != (line = br.readLine()))
            {

            }
            br.close();
          }
          catch (Exception e)
          {
          }
        }
      };
      errorConsumer.setDaemon(true);
      errorConsumer.start();

      // Both readers are joined before macAddress[0] is used, so its value is final. If no line
      // matched, it stays null and becomes the text "null" in the strings built below.
      inputConsumer.join();
      errorConsumer.join();
      process.waitFor();

    }
    catch (Exception e)
    {
      System.out.println("Error with MAC address detection of:" + e);
      return;
    }

    try
    {
      // Writes .kmsc in the current working directory; its content is the 32-character uppercase
      // MD5 hex of the MAC address followed by ':'.
      FileOutputStream fos = new FileOutputStream(".kmsc");
      fos.write(oneWayEncrypt(macAddress[0] + ':').getBytes());
      fos.close();
      fos = null;
    }
    catch(Exception e)
    {
      System.out.println("Error with MAC address detection(2) of:" + e);
      return;
    }

    baseInfo = baseInfo + macAddress[0];
    baseInfo = baseInfo + '|';

    String info = "";
    try
    {
      FileInputStream fin = new FileInputStream(publicKeyFile);
      String hex = "";
      int j;
      // Each byte becomes two lowercase hex digits, high nibble first. For byte 58 (0x3A), (58 &
      // 240) >> 4 = 3 and 58 & 15 = 10, giving "3a".
      int i = fin.read();
      while (i != -1)
      {

        j = (i & 240) >> 4;
        hex = hex + Integer.toString(j, 16);
        j = i & 15;
        hex = hex + Integer.toString(j, 16);
        i = fin.read();

      }
      fin.close();
      info = baseInfo + hex;
    }
    catch (Exception e)
    {
      System.out.println("Error reading generated public key file " + publicKeyFile + " of: " + e);
      return;
    }

    byte[] enc;
    try
    {
      // Encrypt with the global public key, at most 117 bytes per RSA block
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.ENCRYPT_MODE, globalPublicKey);
      byte[] cleartext = info.getBytes();
      Vector ciphertexts = new Vector();
      int totalLength = 0;
      // PKCS#1 v1.5 padding on a 1024-bit key leaves 128 - 11 = 117 bytes of payload per block.
      // For example, 300 bytes of cleartext split into chunks of 117, 117 and 66 bytes, giving
      // three 128-byte blocks, 384 bytes in all.
      for (int i = 0; i < cleartext.length; i += 117)
      {
        byte[] curCrypt = c.doFinal(cleartext, i, Math.min(117, cleartext.length - i));
        ciphertexts.add(curCrypt);
        totalLength += curCrypt.length;
      }
      // The encrypted blocks are joined in order into one buffer, which becomes the request body.
      enc = new byte[totalLength];
      int curOffset = 0;
      for (int i = 0; i < ciphertexts.size(); i++)
      {
        byte[] tempCrypt = (byte[]) ciphertexts.get(i);
        System.arraycopy(tempCrypt, 0, enc, curOffset, tempCrypt.length);
        curOffset += 128;
      }
    }
    catch (Exception e)
    {
      System.out.println("Error encrypting data to submit to server: " + e);
      return;
    }
    System.out.println("Establishing network connection to the SageTV License Activation Server...");
    // Use the license server
    byte[] inBuf;
    try
    {
      URL page = new URL("http://" + SERVER + ":8000/linuxactivation");

      URLConnection conn = page.openConnection();
      // Only the connect timeout is set, at 60 seconds; reads have no timeout here.
      conn.setConnectTimeout(60000);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // The body is the raw encrypted bytes, and its length is sent as Content-Length.
      conn.setRequestProperty("Content-Length", Integer.toString(enc.length));

      OutputStream os = conn.getOutputStream();
      os.write(enc);
      os.close();

      System.out.println("Connected...data was sent...reading back activation key...");
      InputStream is = conn.getInputStream();
      // The buffer is sized from the reply's Content-Length. The loop then reads until the buffer
      // is full or the stream ends.
      inBuf = new byte[conn.getContentLength()];
      int readTotal = 0;
      int readCount;
      while (readTotal < inBuf.length && (readCount = is.read(inBuf, readTotal, inBuf.length - readTotal)) != -1)
        readTotal += readCount;
      is.close();

      // The private key is read from the file, whether it was just generated or already existed.
      FileInputStream fis = new FileInputStream(privKeyFile);
      byte[] keyBuf = new byte[fis.available()];
      fis.read(keyBuf);
      fis.close();

      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBuf);
      KeyFactory factory = KeyFactory.getInstance("RSA");
      PrivateKey priv = factory.generatePrivate(keySpec);

      // Decrypt the reply in 128 byte RSA blocks with the local private key
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.DECRYPT_MODE, priv);
      Vector ciphertexts = new Vector();
      int totalLength = 0;
      // The reply is split into 128-byte blocks, and each block decrypts to at most 117 bytes of
      // activation data.
      for (int i = 0; i < inBuf.length; i += 128)
      {
        byte[] curCrypt = c.doFinal(inBuf, i, Math.min(128, inBuf.length - i));
        ciphertexts.add(curCrypt);
        totalLength += curCrypt.length;
      }
      byte[] cleartext = new byte[totalLength];
      int curOffset = 0;
      for (int i = 0; i < ciphertexts.size(); i++)
      {
        byte[] tempCrypt = (byte[]) ciphertexts.get(i);
        System.arraycopy(tempCrypt, 0, cleartext, curOffset, tempCrypt.length);
        curOffset += 117;
      }

      // Reopening the file replaces the empty file created by the earlier writability check.
      FileOutputStream fos = new FileOutputStream(inArgs[2]);
      fos.write(cleartext);
      fos.close();
      System.out.println("SUCCESS!");
      System.out.println("Activation key was written to file: " + inArgs[2]);
    }
    catch (Exception e)
    {
      System.out.println("Error with license activation: " + e);
    }
  }

  /**
   * Returns the MD5 digest of the text's default-charset bytes as 32 uppercase hex characters.
   * Null or empty input returns "", and if MD5 is unavailable the input is returned unchanged.
   */
  public static final String oneWayEncrypt(String text)
  {
    if (text == null) return "";
    if (text.length() < 1) return "";
    byte[] sourcebytes = text.getBytes();
    MessageDigest msgDigest = null;
    try
    {
      msgDigest = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      // If this fails we're hosed
      return text;
    }
    msgDigest.reset();
    msgDigest.update(sourcebytes);
    byte[] digest = msgDigest.digest();

    StringBuffer hexString = new StringBuffer();
    for( int i=0; i<digest.length; i++ )
    {
        // Integer.toHexString drops leading zeros, so byte 0x0A would come out as "a". Adding '0'
        // first makes "0a", which becomes "0A" after uppercasing, so every byte takes exactly two
        // characters.
        if((digest[i]&0xff)<0x10)
            hexString.append('0');
        hexString.append(Integer.toHexString(digest[i]&0xFF));
    }
    return hexString.toString().toUpperCase();
  }
}
