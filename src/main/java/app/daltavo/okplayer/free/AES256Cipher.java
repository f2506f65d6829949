package app.daltavo.okplayer.free;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of the database's values and of the links: AES in CBC mode with a zero IV, the key
 * the UTF-8 bytes of a 32-character key, the cipher text as Base64 text.
 */
public class AES256Cipher {
    private static final byte[] IV = new byte[16];

    public static String AES_Encode(String str, String key) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes("UTF-8")), Base64.DEFAULT);
    }

    public static String AES_Decode(String str, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(str, Base64.DEFAULT)), "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
