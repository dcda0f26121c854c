// Stand-in for the Facebook Android SDK 4.x (com.facebook.CallbackManager): routes activity results to the SDK's callbacks.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** Hands an activity result to the callback registered for its request code; true when one took it. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
