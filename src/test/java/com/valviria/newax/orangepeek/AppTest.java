package com.valviria.newax.orangepeek;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.ax.albumxpresslib.AlbumMainActivity;
import com.ax.albumxpresslib.CommonUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import albumservice.AlbumService;

/** Starts the app as Android does, and the web service stand-in on service_base_path's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected void startAlbumService() throws Exception {
        // The albums path is relative, so it resolves against the working directory the tests run
        // in.
        server = AlbumService.start(8089, Paths.get("stubs/albumservice/albums"));
    }

    /** A web service that gives every request the same answer. */
    protected void answer(int status, String body) throws Exception {
        // Bound to the same loopback port 8089 as startAlbumService, so only one of the two can
        // run at a time.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // body.length() counts chars but is sent as the byte length, which holds for the ASCII
            // bodies the tests pass.
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
    }

    protected void grantPermissions() {
        // These are the three permissions SplashScreenTest expects the splash to ask for. Without
        // them the splash shows its permission dialog instead of moving on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected SplashScreen launch(Intent intent) throws Exception {
        // setup runs create, start and resume, so the splash's launch work is queued before settle
        // waits for it.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        settle();
        return splash;
    }

    protected Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches with the permissions granted and opens the screen that the splash starts. */
    protected AlbumMainActivity openAlbumScreen() throws Exception {
        grantPermissions();
        // The album screen is built from the exact intent the splash started, so it gets the same
        // extras.
        Intent next = shadowOf(launch(launcherIntent())).getNextStartedActivity();
        return Robolectric.buildActivity(AlbumMainActivity.class, next).setup().get();
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
    protected static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only after
        // every task queued before it. The wait stops after 60 seconds either way.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(60, TimeUnit.SECONDS);
        // Runs the main-thread work the finished tasks posted, such as their result callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A key of the app's XML preference file. */
    protected String preference(String key) throws Exception {
        Properties properties = new Properties();
        // Throws FileNotFoundException when no preference has been saved yet, so call it only
        // after one has.
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath(CommonUtils.PreferenceFileName))) {
            properties.loadFromXML(in);
        }
        return properties.getProperty(key);
    }

    protected static String dialogMessage() {
        // Reads the last AlertDialog Robolectric recorded, even if it has been dismissed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so the button's listener and anything it posts have run before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
