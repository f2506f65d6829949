/*
 * Mutable result that RetrieveUrlTask fills: the source link, the link to play and a type code.
 */
package app.daltavo.okplayer.free;

public class SLink {
    public String Link = "";
    public String LinkPlaying ="";
    public int Type = 0;

}
