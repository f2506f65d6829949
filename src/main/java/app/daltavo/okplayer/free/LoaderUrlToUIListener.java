/*
 * Callback interface: onFinish hands over an SLink, and onRetry carries no data.
 */
package app.daltavo.okplayer.free;

public interface LoaderUrlToUIListener {
    public void onFinish(SLink sLink);
    public void onRetry();
}
