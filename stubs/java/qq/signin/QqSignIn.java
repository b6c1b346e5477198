package qq.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the QQ (Tencent) sign-in SDK, which can't be had here. There is no QQ app or
 * server to ask, so the answer to the next sign-in is set beforehand by the test or the run:
 * acceptNext(openId, accessToken, expiresIn) or refuseNext(code, message). Each answer is used
 * once; without one a sign-in is refused as unavailable. The answer comes on the main thread, as
 * it would from a sign-in screen.
 */
public class QqSignIn {

    public interface Listener {
        void onSignedIn(String openId, String accessToken, long expiresIn);

        void onError(int code, String message);
    }

    public static final int ERROR_UNAVAILABLE = -1;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String nextOpenId, nextAccessToken;
    private static long nextExpiresIn;
    private static int nextErrorCode = ERROR_UNAVAILABLE;
    private static String nextErrorMessage;

    public static synchronized void acceptNext(String openId, String accessToken, long expiresIn) {
        nextOpenId = openId;
        nextAccessToken = accessToken;
        nextExpiresIn = expiresIn;
    }

    public static synchronized void refuseNext(int code, String message) {
        nextOpenId = null;
        nextErrorCode = code;
        nextErrorMessage = message;
    }

    public static void signIn(Activity activity, final Listener listener) {
        final String openId, accessToken, errorMessage;
        final long expiresIn;
        final int errorCode;
        synchronized (QqSignIn.class) {
            openId = nextOpenId;
            accessToken = nextAccessToken;
            expiresIn = nextExpiresIn;
            errorCode = nextErrorCode;
            errorMessage = nextErrorMessage != null ? nextErrorMessage : "QQ sign-in is not available";
            nextOpenId = null;
            nextAccessToken = null;
            nextErrorCode = ERROR_UNAVAILABLE;
            nextErrorMessage = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (openId != null) listener.onSignedIn(openId, accessToken, expiresIn);
                else listener.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Where the host hands over its activity results. This stand-in answers without a sign-in
     * screen, so no result is its own: it returns false.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
