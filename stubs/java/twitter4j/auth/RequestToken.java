// Stand-in for twitter4j (org.twitter4j:twitter4j-core 4.x) RequestToken: the first OAuth 1.0a step.
package twitter4j.auth;

public final class RequestToken {

    private final String token;
    private final String authenticationURL;

    /**
     * Takes no token secret, unlike twitter4j's RequestToken.
     */
    public RequestToken(String token, String authenticationURL) {
        this.token = token;
        this.authenticationURL = authenticationURL;
    }

    public String getToken() {
        return token;
    }

    public String getAuthenticationURL() {
        return authenticationURL;
    }
}
