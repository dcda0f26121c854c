// Stand-in for twitter4j (org.twitter4j:twitter4j-core 4.x) AccessToken: the token an OAuth verifier is exchanged for.
package twitter4j.auth;

public final class AccessToken {

    private final String token;
    private final long userId;

    /**
     * Takes no token secret, unlike twitter4j's AccessToken.
     */
    public AccessToken(String token, long userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public long getUserId() {
        return userId;
    }
}
