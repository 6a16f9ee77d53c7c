package com.ibm.mqttdirect.security.authentication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LinuxPasswordStore reads a file in the format of /etc/shadow and
 * builds a SingleFileContext hashtable of the entries.
 * <p>
 * It also provides a static method to create the hashed passwords in the format used
 * by the /etc/shadow file.
 * </p>
 * <p>
 * It uses regex to extract the password and the MD5-crypt scheme to encode passwords.
 * </p>
 */
final class LinuxPasswordStore implements IPasswordFile {
    private final static String REGEX_MATCH_ENTRY_IN_SHADOW = "^(.+):(\\$1\\$)(.*)(\\$)([^:]+)(:.*)$";
    private final static String PWDCHARS_STRING = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private final static char[] PWDCHARS_ARRAY = PWDCHARS_STRING.toCharArray();
    private final static String MAGIC = "$1$";
    private final static String MD5 = "md5";

    private final Pattern pattern = Pattern.compile(REGEX_MATCH_ENTRY_IN_SHADOW);

    /**
     * Create the UserRecords hashtable by reading the given file and using
     * regex to extract the password and salt for each user found in the file.
     * 
     * @return A Hashtable mapping user names with their relative entries as UserRecords
     * @throws IOException If the reading from the file goes wrong     
     */
    public Hashtable createUserRecordsFromFile(File f) throws IOException {
        FileReader fileReader = null;
        Hashtable bindings = new Hashtable();
        try {
            fileReader = new FileReader(f);
            BufferedReader br = new BufferedReader(fileReader);

            String line = null;
            while ((line = br.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String name = matcher.group(1);
                    String salt = matcher.group(3);
                    String digest = matcher.group(2) + matcher.group(3) + matcher.group(4) + matcher.group(5);
                    bindings.put(name, new UserRecord(name, digest, salt));
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (fileReader != null)
                fileReader.close();
        }
        return bindings;
    }

    /**
     * Provides the MD5 hashed password formatted in the way depicted for the
     * /etc/shadow file
     * 
     * @param clearText The password the encript
     * @param salt The salt used in encription
     * 
     * @return The encripted password formatted as in the /etc/shadow file's
     * password fileds, or null in case of error
     */
    public static final String hash(char[] clearText, String salt) {
        if (clearText == null || salt == null) {
            return null;
        }

        byte[] passwordBytes = new String(clearText).getBytes();
        byte[] saltBytes = salt.getBytes();

        MessageDigest hash;

        try {
            hash = MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        hash.update(passwordBytes);
        hash.update(saltBytes);
        hash.update(passwordBytes);

        byte[] digest = hash.digest();

        hash.update(passwordBytes);
        hash.update(MAGIC.getBytes());
        hash.update(saltBytes);

        int pl = passwordBytes.length;
        for (int i = 0; i < pl; i += 16) {
            if ((pl - i) > 16) {
                hash.update(digest, 0, 16);
            } else {
                hash.update(digest, 0, pl - i);
            }
        }
        for (int i = 0; i < digest.length; i++) {
            digest[i] = 0;
        }

        for (; pl > 0; pl >>>= 1) {
            if ((pl & 1) != 0) {
                hash.update(digest, 0, 1);
            } else {
                hash.update(passwordBytes, 0, 1);
            }
        }

        digest = hash.digest();

        for (int i = 0; i < 1000; i++) {
            if ((i % 2) != 0) {
                hash.update(passwordBytes);
            } else {
                hash.update(digest, 0, 16);
            }
            if ((i % 3) != 0) {
                hash.update(saltBytes);
            }
            if ((i % 7) != 0) {
                hash.update(passwordBytes);
            }
            if ((i % 2) != 0) {
                hash.update(digest, 0, 16);
            } else {
                hash.update(passwordBytes);
            }

            digest = hash.digest();
        }

        StringBuffer hashed = new StringBuffer(34);
        hashed.append(MAGIC);
        hashed.append(salt);
        hashed.append("$");

        hashed.append(to64(
                (((digest[0] & 0xff) << 16) | ((digest[6] & 0xff) << 8) | (digest[12] & 0xff)
        ), 4));

        hashed.append(to64(
                (((digest[1] & 0xff) << 16) | ((digest[7] & 0xff) << 8) | (digest[13] & 0xff)
        ), 4));

        hashed.append(to64(
                (((digest[2] & 0xff) << 16) | ((digest[8] & 0xff) << 8) | (digest[14] & 0xff)
        ), 4));

        hashed.append(to64(
                (((digest[3] & 0xff) << 16) | ((digest[9] & 0xff) << 8) | (digest[15] & 0xff)
        ), 4));

        hashed.append(to64(
                (((digest[4] & 0xff) << 16) | ((digest[10] & 0xff) << 8) | (digest[5] & 0xff)
        ), 4));

        hashed.append(to64(digest[11] & 0xff, 2));

        for (int i = 0; i < digest.length; i++) {
            digest[i] = 0;
        }
        for (int j = 0; j < passwordBytes.length; j++) {
            passwordBytes[j] = 0;
        }

        return hashed.toString();
    }

    /**
     * Provides the base64 encoding of the input using the table of characters
     * as the correspondence from byte to base64 char
     * 
     * @param input The number in binary to be encoded into base64
     * @param size The length of the base64 character sequence resulting
     * 
     * @return base64 of the input number
     */
    private static final String to64(long input, int size) {
        StringBuffer result = new StringBuffer(size);
        while (--size >= 0) {
            result.append(PWDCHARS_ARRAY[(int) (input & 0x3f)]);
            input >>= 6;
        }
        return result.toString();
    }
}
