/*
 * Logging helpers that write through android.util.Log at error level, plus two that encrypt or
 * decrypt a string with the shared key before logging the result. log and logError behave the
 * same, and DEBUG gates only aesEncodeLog.
 */
package app.daltavo.okplayer.free;

import android.util.Log;

public class DebugLog {
    public static final boolean DEBUG = true;

    public static void log(String tag, String msg) {

        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
    public static void aesDecodeLog(String tag,String str){
        try{
            String strd = AES256Cipher.AES_Decode(str, Constants.PRIVATE_KEY);

        log(tag,strd);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void aesEncodeLog(String tag,String str){
        if(DebugLog.DEBUG) {
            try {
                String strd = AES256Cipher.AES_Encode(str, Constants.PRIVATE_KEY);
                log(tag, strd);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
