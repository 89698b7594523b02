/*
 * Checks the launch screen. A normal launch is expected to clear the image cache and temp folders,
 * make the Photographer folder, show the version and the splash image for the orientation, and
 * start AlbumMainActivity. For a VIEW intent, the URI is passed on as the album file. Back pressed
 * before the background work ends must keep the album screen from opening. Missing permissions
 * lead to a dialog that asks for them, a second dialog after a denial, and finishing once that one
 * is confirmed.
 */
package com.valviria.newax.orangepeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.ax.albumxpresslib.AlbumMainActivity;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashScreenTest extends AppTest {

    private static int imageOf(SplashScreen splash) {
        // The resource id the ImageView's drawable was made from, so the portrait and landscape
        // images can be told apart.
        return shadowOf(((ImageView) splash.findViewById(R.id.imageViewSplashScreen)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchPreparesFoldersAndOpensTheAlbumScreen() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // A leftover in the image cache folder and a half download in the temp folder, both
        // expected to be gone after launch.
        File cached = new File(root, "OrangePeek/cacheSdCard/old.jpg");
        File staged = new File(root, "OrangePeek/temp/half.complete");
        cached.getParentFile().mkdirs();
        staged.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() && staged.createNewFile());
        grantPermissions();

        SplashScreen splash = launch(launcherIntent());

        assertEquals("1.0", ((TextView) splash.findViewById(R.id.textViewSplashVersion)).getText().toString());
        assertEquals(R.drawable.splash, imageOf(splash));
        assertTrue(new File(root, "OrangePeek/Photographer").isDirectory());
        assertFalse(cached.exists());
        assertFalse(staged.exists());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AlbumMainActivity.class.getName(), next.getComponent().getClassName());
        // A plain launch passes an empty album file, not null.
        assertEquals("", next.getStringExtra("SendAlbumFileString"));
        assertTrue(splash.isFinishing());

        // +land puts the next activity in landscape, where the splash_landscap image is expected.
        RuntimeEnvironment.setQualifiers("+land");
        // A VIEW intent with a file URI, whose full text the album screen is expected to show.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a/a.complete"));
        splash = launch(view);
        assertEquals(R.drawable.splash_landscap, imageOf(splash));
        next = shadowOf(splash).getNextStartedActivity();
        AlbumMainActivity album = Robolectric.buildActivity(AlbumMainActivity.class, next).setup().get();
        assertEquals("file:///sdcard/a/a.complete",
                ((TextView) album.findViewById(com.ax.albumxpresslib.R.id.textViewAlbumFile)).getText().toString());

        // Back while the splash is still working: the album screen stays closed.
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the serial executor, so work the splash queues behind it can't run until hold
        // counts down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Built without launch, so nothing settles before onBackPressed.
        splash = Robolectric.buildActivity(SplashScreen.class, launcherIntent()).setup().get();
        splash.onBackPressed();
        hold.countDown();
        // settle's own task queues after the held one and the splash's, so all of them have
        // finished when it returns.
        settle();
        // Back was pressed before the work ran, so the splash is expected to start nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void missingPermissionsAreAskedForAndADenialFinishes() throws Exception {
        // No permissions have been granted, so the splash is expected to ask with a dialog naming
        // all three.
        SplashScreen splash = launch(launcherIntent());
        assertEquals("You need to grant access to Get Phone Status, Read Contacts, Write to storage", dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogMessage().startsWith("Please grant all required permissions"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());

        splash = launch(launcherIntent());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        // In the results, 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. One denial among
        // three is expected to bring back the refusal dialog and start no album screen.
        splash.onRequestPermissionsResult(124, asked, new int[] {0, -1, 0});
        assertTrue(dialogMessage().startsWith("Please grant all required permissions"));
        assertNull(shadowOf(splash).getNextStartedActivity());

        grantPermissions();
        // All three are granted now, both in the results and in the shadow app, so after settle
        // the launch work is expected to go on to the album screen.
        splash.onRequestPermissionsResult(124, asked, new int[] {0, 0, 0});
        settle();
        assertEquals(AlbumMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
