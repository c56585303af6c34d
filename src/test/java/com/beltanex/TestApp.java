/*
 * Helpers that let tests act as a user and as the server's other clients. They type into views,
 * register and log in accounts, feed location fixes, count worker threads, and cut the network by
 * redirecting the HTTP proxy port. waitFor is the common way to let replies from the app's
 * background threads reach the UI before asserting.
 */
package com.beltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.beltanex.activity.LoginActivity;
import com.beltanex.activity.MainActivity;
import com.beltanex.base.HttpRequest;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a user would, against the stand-in server. */
public class TestApp {

    /**
     * Read once at class load, so network(true) can restore the port after network(false) has
     * overwritten the property.
     */
    private static final String SERVER_PORT = System.getProperty("http.proxyPort");

    /** Runs the main looper until the condition holds; the app's worker threads run meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of idling the main looper and then sleeping 20 ms, about 5 seconds. A
        // condition that is already true returns without idling, and one that never becomes true
        // fails at the final assert.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static String newName(String prefix) {
        // Keeps the last nine digits of the nanosecond clock, e.g. "viewer" plus 123456789 gives a
        // 15-character name, inside the 3-20 range that registration demands.
        return prefix + System.nanoTime() % 1000000000L;
    }

    /** Posts the fields to the server's action as the app does and returns the answer. */
    public static String post(String action, String... namesAndValues) {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Arguments are taken as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return HttpRequest.sendPost(
                "http://beltanex-server.example/beltanex/cgi/handler.php?action=" + action, pairs);
    }

    /** Registers an account with the fields RegisterActivity sends and returns its user id. */
    public static int register(String username, String phone) throws JSONException {
        // Registration answers with the plain text "ok". The id comes from a follow-up login's
        // JSON, and every account gets the password "secret1".
        assertEquals("ok", post("register", "username", username, "password", "secret1",
                "phone", phone, "sex", "男"));
        return new JSONObject(post("login", "username", username, "password", "secret1"))
                .getInt("user_id");
    }

    /** Gives the device's LocationManager a fix, as the GPS would. */
    public static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the fix to listeners such as the application's before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Logs in on the launcher screen and returns the MainActivity that it opens. */
    public static ActivityController<MainActivity> login(String username, String password)
            throws InterruptedException {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity login = screen.get();
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        // peek leaves the started Intent in place for startNext to take.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = startNext(login, MainActivity.class);
        screen.destroy(); // the login screen finished itself, so the system destroys it
        return main;
    }

    /** How many of the screens' worker threads (HandlerThreads named "..._thread") are alive. */
    public static long workerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().endsWith("_thread")).count();
    }

    /** Takes the network down or brings it back: the proxy port leads to the server or to nothing. */
    public static void network(boolean up) {
        System.setProperty("http.proxyPort", up ? SERVER_PORT : "1");
    }

    /** Starts the activity that the given one started, as the system would. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
        // Taking the Intent consumes it, and building the activity from it passes its extras
        // along; if nothing was started the Intent is null and this throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }
}
