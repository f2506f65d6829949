/*
 * Holds the key string that DM and DebugLog pass to AES256Cipher on each encode and decode.
 */
package app.daltavo.okplayer.free;

public class Constants {
    public static String PRIVATE_KEY = "PLACEHOLDER_AES_KEY_0123456789AB";
}
