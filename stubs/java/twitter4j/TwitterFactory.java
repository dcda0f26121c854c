// Stand-in for twitter4j (org.twitter4j:twitter4j-core 4.x) TwitterFactory: the shared Twitter instance, and the account a test or the start example hands over.
package twitter4j;

public final class TwitterFactory {

    private static Twitter singleton;
    private static User testAccount;

    public static synchronized Twitter getSingleton() {
        if (singleton == null) {
            singleton = new Twitter();
        }
        return singleton;
    }

    /** The account the next sign-ins authorise; null makes them cancelled. */
    public static synchronized void setTestAccount(User account) {
        testAccount = account;
    }

    static synchronized User testAccount() {
        return testAccount;
    }
}
