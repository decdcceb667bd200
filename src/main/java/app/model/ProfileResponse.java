package app.model;

/** The signed-in user's profile. */
public class ProfileResponse extends ApiResponse {
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
