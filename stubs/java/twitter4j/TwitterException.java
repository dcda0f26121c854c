// Stand-in for twitter4j (org.twitter4j:twitter4j-core 4.x) TwitterException.
package twitter4j;

public class TwitterException extends Exception {
    public TwitterException(String message) {
        super(message);
    }
}
