// Stand-in for twitter4j (org.twitter4j:twitter4j-core 4.x) User: the fields the app reads.
package twitter4j;

public final class User {

    private final long id;
    private final String name;
    private final String screenName;
    private final String profileImageURL;

    /**
     * The real twitter4j User is an interface with no constructor.
     */
    public User(long id, String name, String screenName, String profileImageURL) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.profileImageURL = profileImageURL;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getOriginalProfileImageURL() {
        return profileImageURL;
    }
}
