package app.daltavo.okplayer.free;

/**
 * One movie of the support list: its database id, its decoded title and its link ("" until
 * loaded).
 */
public class SupportInfo {
    private String id;
    private String title;
    private String url;

    public SupportInfo(String id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
