package com.ax.albumxpresslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.valviria.newax.orangepeek.AppTest;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

public class AddAlbumTest extends AppTest {

    /** Types the access code, taps add and returns the album file that the screen then shows. */
    private static String add(AlbumMainActivity album, String accessCode) throws Exception {
        ((EditText) album.findViewById(R.id.editTextAccessCode)).setText(accessCode);
        // The click only starts the work. settle waits for the tasks on AsyncTask's serial
        // executor and then idles the main looper, so the text read next is the result of this
        // add.
        album.findViewById(R.id.buttonAddAlbum).performClick();
        settle();
        return ((TextView) album.findViewById(R.id.textViewAlbumFile)).getText().toString();
    }

    @Test
    public void addingAnAlbumDownloadsItWithItsPhotographer() throws Exception {
        startAlbumService();
        String path = add(openAlbumScreen(), "GARDEN24");

        String base = CommonUtils.SDCardBasePath;
        // The album file is named after its access code, with ".complete" for this public album.
        assertEquals(base + "/Albums/GARDEN24/GARDEN24.complete", path);
        assertEquals(CommonUtils.readFile("stubs/albumservice/albums/GARDEN24/album.json"), CommonUtils.readFile(path));
        assertTrue(new File(base + "/Albums/GARDEN24/cover.png").isFile());
        assertTrue(new File(base + "/Photographer/P100/P100.png").isFile());
        assertEquals("Ann Park", new JSONObject(CommonUtils.readFile(base + "/Photographer/P100/P100.json")).getString("Name"));
        // The name saved on success is the one that was sent. It is empty here because no name was
        // typed or stored before.
        assertEquals("true", preference("registration"));
        assertEquals("", preference("reg_name"));
    }

    @Test
    public void aPrivateAlbumIsStoredEncrypted() throws Exception {
        startAlbumService();
        String path = add(openAlbumScreen(), "WED2025");

        assertTrue(path.endsWith("/Albums/WED2025/WED2025.xcomplete"));
        String stored = CommonUtils.readFile(path);
        assertFalse(stored.contains("Wedding"));
        // The stored text splits as getEncryptedKeyAndData writes it: bytes 0 to 15 are the AES
        // key, 16 to 31 the IV, and the rest the encrypted JSON.
        byte[] data = Base64.decode(stored, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(data, 0, 16, "AES"), new IvParameterSpec(data, 16, 16));
        JSONObject album = new JSONObject(new String(cipher.doFinal(data, 32, data.length - 32), "UTF-8"));
        assertEquals("Private", album.getString("AlbumType"));
        assertEquals("Wedding of Kim and Lee", album.getString("Title"));
    }

    @Test
    public void aFailedAddShowsWhy() throws Exception {
        startAlbumService();
        AlbumMainActivity screen = openAlbumScreen();
        add(screen, "NO-SUCH-CODE");
        assertEquals("Fail", dialogMessage());
        add(screen, "GARDEN24");
        // The second add of the same code is the one expected to fail with 8009.
        add(screen, "GARDEN24");
        assertTrue(dialogMessage().startsWith("8009 - "));

        // With the server stopped the request can't connect, which is expected to give 8007.
        server.stop(0);
        add(screen, "GARDEN24");
        assertTrue(dialogMessage().startsWith("8007 - "));

        // A Success answer whose AccessCode climbs out of the albums folder is expected to be
        // refused with 8003 and to create nothing under SDCardBasePath.
        answer(200, "{\"ResponseHeader\": {\"ResponseType\": \"Success\", \"ResponseCode\": \"1\"}, \"ResponseDetail\": "
                + "{\"Content\": {\"CompleteFile\": \"http://localhost:8089/x/x.json\", \"AccessCode\": \"../x\"}}}");
        add(screen, "GARDEN24");
        assertTrue(dialogMessage().startsWith("8003 - "));
        assertFalse(new File(CommonUtils.SDCardBasePath, "x").exists());

        // answer binds the same port 8089, so the previous fixed-answer server must be stopped
        // first.
        server.stop(0);
        answer(500, "");
        add(screen, "GARDEN24");
        // A 500 status with an empty body is expected to show just "false".
        assertEquals("false", dialogMessage());
    }
}
