/*
 * Plain data holder for one video: its title, source link, type, the link to play and request
 * headers, each read and written through its own getter and setter with no checks.
 */
package app.daltavo.okplayer.free;

import java.util.Map;

public class OkVideo {

    private String _title;
    private String _url;
    private String _type;
    private String _linkPlaying;
    /**
     * setHeader keeps the caller's map itself, so later changes to that map show through
     * getHeader.
     */
    Map<String, String> _headers;

    public OkVideo OkVideo(String url, String title, String type,String linkPLaying, Map<String, String> headers) {
        return new OkVideo();
    }

    public OkVideo OkVideo(String url) {
        return new OkVideo();
    }

    /**
     * The link accessors read and write _url.
     */
    public String getLink() { return this._url; }

    public String getTitle() {
        return this._title;
    }

    public String getType() {
        return this._type;
    }

    public Map<String, String> getHeader() {
        return this._headers;
    }

    public void setLink(String link) { this._url = link; }

    public void setTitle(String title) {
        this._title = title;
    }

    public void setType(String type) {
        this._type = type;
    }

    public void setHeader(Map<String, String> headers) {
        this._headers = headers;
    }
    public String getLinkPlaying(){ return this._linkPlaying;}
    public void setLinkPlaying(String linkPLaying ){this._linkPlaying = linkPLaying;}

}
