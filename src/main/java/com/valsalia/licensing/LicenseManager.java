/*
 * Hashes passwords with salted PBKDF2 and validates a license file, then keeps re-validating it on
 * a background timer. The file is a gzipped XML Properties document holding a license text, a
 * salted hash of that text and an RSA signature over the hash. checkLicense requires both the
 * signature and the hash to match, then accepts a date read from the license text only if it is
 * not before today. licenseFile must be assigned before checkLicense runs, including the first
 * timed run. A failed or throwing scheduled check prints a packed message and exits the JVM.
 */
package com.valsalia.licensing;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LicenseManager {

    /**
     * Derive @param password and @param salt using a password-based key derivation function.
     * The algorithm is PKCS #5: Password-Based Cryptography Specification Version 2.0.
     * @param password
     * @param salt The salt used.
     * @return A base64 encoded hash.
     */
    private static String deriveKey(String password, byte[] salt) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // The key is derived with 10240 iterations and a 256-bit output, so 32 raw bytes are
            // Base64-encoded.
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(),salt,10240,256);
            byte[] hashed = keyFactory.generateSecret(keySpec).getEncoded();
            return Base64.encode(hashed);
        }
        catch (Throwable e) {
            // Any failure, such as a missing algorithm, is rethrown unchanged without being
            // declared.
            throw lombok.Lombok.sneakyThrow(e);
        }
    }

    /**
     * Hash @param password with a random salt using a password-based key derivation function.
     * The algorithm is PKCS #5: Password-Based Cryptography Specification Version 2.0.
     * @param password
     * @return A base64 random salt, followed by "$" and a base64 hash.
     */
    public static String hashPassword(char[] password) {
        try {
            String pass = String.copyValueOf(password);
            SecureRandom srnd = SecureRandom.getInstance("SHA1PRNG");
            // The 32 seed bytes become the salt, so every call hashes the same password
            // differently.
            byte[] salt = srnd.generateSeed(32);
            // The stored form is Base64(salt) + "$" + Base64(derived key), which is the format
            // verifyPassword splits apart.
            return Base64.encode(salt) + "$" + deriveKey(pass,salt);

        }
        catch (Throwable e) {
            throw lombok.Lombok.sneakyThrow(e);
        }
    }

    /**
     * Check whether a password hashes to a particular value.
     * @param password
     * @param hashed An existing password hash
     * @return true if the password & salt hash to @param hashed
     */
    public static boolean verifyPassword(String password, String hashed) {
        // Input that does not split into exactly two parts is rejected with false. For example, a
        // value with no "$" yields one part.
        String[] vals = hashed.split("\\$");
        if (vals.length != 2) return false;

        byte[] salt = Base64.decode(vals[0]);
        String newhash = deriveKey(password,salt);

        // Trimming both sides tolerates whitespace around the stored hash, such as a trailing
        // newline read from a file.
        return newhash.trim().equals(vals[1].trim());
    }



    /**
     * Shared by every caller. It must point at the license file before checkLicense or the
     * scheduled task runs.
     */
    public static File licenseFile = null;
    /**
     * The fields are zero-padded and ordered year, month, day, so comparing two such strings with
     * compareTo orders them by date.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static boolean checkLicense() {


        try {
            String curdate = DATE_FORMAT.format(new Date());
            FileInputStream licstr=new FileInputStream(licenseFile);
            GZIPInputStream gistr = new GZIPInputStream(licstr);
            Properties properties = new Properties();
            properties.loadFromXML(gistr);
            String hash = properties.getProperty("hash");
            String hashsign = properties.getProperty("signature");
            String licstring = properties.getProperty("license");

            // The signature is checked over the bytes of the hash string, using the embedded RSA
            // public key decoded from Base64 X.509 form.
            Signature sig = Signature.getInstance("SHA1WithRSA");
            byte[] keybytes=Base64.decode(PUBLIC_KEY);
            X509EncodedKeySpec pubKeySpec=new X509EncodedKeySpec(keybytes);
            KeyFactory kf=KeyFactory.getInstance("RSA");
            sig.initVerify(kf.generatePublic(pubKeySpec));
            sig.update(hash.getBytes());

            boolean signatureOK=sig.verify(Base64.decode(hashsign));

            // Recomputing PBKDF2 over the license text with the stored salt ties the signed hash
            // to this exact text.
            boolean hashOK=LicenseManager.verifyPassword(licstring,hash);

            // The non-short-circuit & runs both checks, and either one failing rejects the
            // license.
            boolean isOK=signatureOK&hashOK;

            if (isOK){

                StringReader licreader = new StringReader(licstring);
                Properties licprops = new Properties();
                // The license text is parsed as key=value Properties lines.
                licprops.load(licreader);
                // The key name is unpacked at run time from the packed values.
                String dateKey = new PackedStringDecoder(new long[]{-1200217445777581934L, -3088798001275318401L}).toString();
                boolean isvalid=licprops.containsKey(dateKey);

                if (isvalid){
                    // The comparison is a string comparison, so a date equal to today still
                    // passes.
                    return  licprops.getProperty(dateKey).compareTo(curdate)>=0;
                } else {
                    return false;
                }

            } else {
                //Not OK
                return false;
            }
        } catch (Throwable t) {
            // Any failure, such as a missing file, malformed XML or a missing property, reaches
            // the caller unchanged.
            throw lombok.Lombok.sneakyThrow(t);
        }


    }

    public static void scheduleLicenseCheck() {
        TimerTask licTask = new TimerTask() {
            public void run() {
                boolean checkOK=false;
                try {
                    // checkLicense can throw checked exceptions without declaring them, and those
                    // are caught below.
                    checkOK=checkLicense();
                }
                catch (Exception e){
                    // An Exception is logged before the message is printed and the process exits
                    // with status 1.
                    Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, e);
                    System.out.println(new PackedStringDecoder(new long[]{-8531502233163423551L,
                            -2433861192844633196L, -4533511409703016165L, -3140338810110168485L,
                            1468823740778468246L, 5036120228070638485L, -5121052470792255445L}).toString());
                    System.exit(1);
                }

                catch (Throwable t) {
                    // An Error skips logging but still prints the message and exits with status 1.
                    System.out.println(new PackedStringDecoder(new long[]{-8531502233163423551L,
                            -2433861192844633196L, -4533511409703016165L, -3140338810110168485L,
                            1468823740778468246L, 5036120228070638485L, -5121052470792255445L}).toString());
                    System.exit(1);
                    throw t;

                }
                // A check that returns normally but rejects the license also exits with status 1.
                if (!checkOK){
                     System.out.println(new PackedStringDecoder(new long[]{-8531502233163423551L,
                             -2433861192844633196L, -4533511409703016165L, -3140338810110168485L,
                             1468823740778468246L, 5036120228070638485L, -5121052470792255445L}).toString());
                     System.exit(1);
                 }
            }
        };
        // A daemon timer thread does not by itself keep the JVM running.
        Timer timer = new Timer(true);
        int hittime=75000*2; //2.5 minutes
        // The same 150000 ms serves as both the initial delay and the period, so the first check
        // runs only after that delay.
        timer.schedule(licTask, hittime, hittime);
    }

    /**
     * Unpacked once, at class initialization, into the Base64 text that checkLicense decodes.
     */
    private static final String PUBLIC_KEY = new PackedStringDecoder(new long[]{-1134248284287221882L, 154461514716721874L, 1898137073895264260L,
            -9041561503422006643L, 7744572689970606993L, 5360871735510952459L, -453213935444450011L,
            -120511824628183838L, -7550932659223942956L, 8766028893700399327L, -7546018563515626664L,
            -7541737755204088391L, 7707747964562084182L, -476159102836320193L, 7387420753794254582L,
            -1751972304780154259L, -5804798139348383908L, 6980389796116390021L, 1156912439935344089L,
            4392114937828096967L, 3268173949868782455L, 5817041738893278063L, 8304325826413103402L,
            -757519150781393404L, -8213439161447095989L, -5617023622105275291L, -4078631346922821781L,
            -4383251767892011488L, -1457783344521894609L, 1670791788978653090L, -5153964763217178798L,
            7355463750878872333L, 6537802634919095760L, -3010311049996435817L, -7189161526422540525L,
            1265166498981893911L, -1483319330586062013L, 7616268304690608628L, -6290452417908444291L,
            -7728504739182903967L, 7943997122506381036L, 6935528623622528544L, 22050865255846888L,
            -1694776076506443715L, 3613541033892792939L, 2683206199164707598L, -582131138716339803L,
            4208515980812397296L, -5237664026097767998L, 4757815607479730497L}).toString();

}
