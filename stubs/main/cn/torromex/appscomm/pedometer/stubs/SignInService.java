/*
 * Stand-in for the Facebook, Twitter and Google sign-in services behind the social log-in
 * buttons (their SDKs are not part of this build). A plain stand-in: it answers "not signed in"
 * unless a test's own call (signInAs) has given it an identity for that provider.
 */
package cn.torromex.appscomm.pedometer.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class SignInService {

    /** What a sign-in answers: the provider's user id, name and e-mail, or "not signed in". */
    public interface Listener {
        void onSignedIn(String id, String name, String email);

        void onNotSignedIn();
    }

    private static final Map<String, String[]> identities = new HashMap<>();

    private SignInService() {
    }

    /** The identity the provider ("facebook", "twitter", "google") signs in with from now on. */
    public static synchronized void signInAs(String provider, String id, String name, String email) {
        identities.put(provider, new String[]{id, name, email});
    }

    /** The provider has no signed-in user any more. */
    public static synchronized void signOut(String provider) {
        identities.remove(provider);
    }

    /** Asks the provider for its user; the answer comes on the main thread, as after the SDK's own screen. */
    public static void signIn(Context context, String provider, final Listener listener) {
        final String[] identity;
        synchronized (SignInService.class) {
            identity = identities.get(provider);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (identity == null) {
                    listener.onNotSignedIn();
                } else {
                    listener.onSignedIn(identity[0], identity[1], identity[2]);
                }
            }
        });
    }
}
