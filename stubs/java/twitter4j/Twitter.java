// Stand-in for twitter4j (org.twitter4j:twitter4j-core 4.x) Twitter: OAuth sign-in with the account handed to TwitterFactory.setTestAccount, else "cancelled".
package twitter4j;

import android.net.Uri;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import java.util.UUID;

/**
 * There is no Twitter authorisation page here: the authentication URL of a request token is the
 * callback URL itself, carrying oauth_token and oauth_verifier as Twitter's redirect would, so
 * opening it reaches the app's callback. Without a handed-over account the user is taken to have
 * cancelled, and no request token is issued.
 */
public class Twitter {

    private RequestToken requestToken;
    private String verifier;
    private User authorisedUser;

    Twitter() {
    }

    public synchronized RequestToken getOAuthRequestToken(String callbackURL) throws TwitterException {
        User account = TwitterFactory.testAccount();
        if (account == null) {
            throw new TwitterException("Authorization cancelled by the user");
        }
        String token = UUID.randomUUID().toString();
        verifier = UUID.randomUUID().toString();
        authorisedUser = account;
        String url = Uri.parse(callbackURL).buildUpon()
                .appendQueryParameter("oauth_token", token)
                .appendQueryParameter("oauth_verifier", verifier)
                .build().toString();
        requestToken = new RequestToken(token, url);
        return requestToken;
    }

    /** Exchanges the verifier of the pending request token for an access token. */
    public synchronized AccessToken getOAuthAccessToken(String oauthVerifier) throws TwitterException {
        if (requestToken == null || verifier == null || !verifier.equals(oauthVerifier)) {
            throw new TwitterException("Invalid oauth_verifier");
        }
        requestToken = null;
        verifier = null;
        return new AccessToken(UUID.randomUUID().toString(), authorisedUser.getId());
    }

    public synchronized User showUser(long userId) throws TwitterException {
        // Only the signed-in account is found here, whereas the real showUser looks up any user
        // id.
        if (authorisedUser == null || authorisedUser.getId() != userId) {
            throw new TwitterException("User not found: " + userId);
        }
        return authorisedUser;
    }
}
