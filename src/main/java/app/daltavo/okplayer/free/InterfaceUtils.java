/*
 * Passes events from anywhere in the app to one listener held in a static field. sendEvent does
 * nothing while no listener is set, and setting a listener replaces the previous one.
 */
package app.daltavo.okplayer.free;

public class InterfaceUtils {
    public static EventListener mListener;

    public interface EventListener {
        public void eventCompleted(Object obj);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public static void sendEvent(Object obj) {
        if (mListener != null) {
            mListener.eventCompleted(obj);
        }
    }
}
