package zhl.common.request;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

/** What reached the callback, and on which thread (the request tests' callback) */
public class Outcome implements RequestCallback {
    public Response response;
    public String failure;
    public boolean onMainThread;

    @Override
    public void onSuccess(Request request, Response response) {
        this.response = response;
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void onFailure(Request request, String message) {
        failure = message;
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * A success with a null response does not count as done.
     */
    boolean done() {
        return response != null || failure != null;
    }

    /** Runs the main looper until the reply has come (5 s at most) */
    public Outcome await() throws InterruptedException {
        for (int i = 0; i < 500 && !done(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // This returns after the wait whether or not a reply came, leaving response and failure
        // both null on a timeout.
        return this;
    }
}
