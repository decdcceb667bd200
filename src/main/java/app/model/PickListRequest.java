package app.model;

/** Asks for the pick list of a provider field, by its tag. */
public class PickListRequest {
    private String appId;
    private String sessionToken;
    private String tagName;

    public PickListRequest(String appId, String sessionToken, String tagName) {
        this.appId = appId;
        this.sessionToken = sessionToken;
        this.tagName = tagName;
    }
}
