/*
 * Covers the missing-credit form for an offer. openForm configures the offer wall and starts
 * MissingActivity for offer 12, pick answers the picker's result with a generated PNG, and tap
 * spaces out clicks because the form ignores rapid taps. The first test fills the form, attaches
 * one image, and checks the thank-you toast and every field and file of the /api/missing post. The
 * second test checks the three-image limit and duplicate detection. It also checks that submit
 * stays enabled only with a valid email and a description; the first test shows an image is needed
 * too.
 */
package com.veldavex.sdk.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.R;
import com.veldavex.sdk.ui.activity.MissingActivity;
import com.veldavex.standin.Request;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class MissingFormTest extends WallTestBase {

    /** The form for offer 12 as the missing button opens it, with storage access granted. */
    private Activity openForm() {
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        // Granted up front so picking a photo does not stop at a permission request.
        shadowOf(host().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The last argument comes back as the wU field of the post.
        MissingActivity.start(host(), "Coins", 12, "Daily Puzzle", "tok-12-user-1");
        return next(MissingActivity.class).get();
    }

    private static File png(String name) throws Exception {
        File file = File.createTempFile(name, ".png");
        // All generated images have the same pixels, but each call makes a new file. The second
        // and third picks are accepted, so duplicates are told apart by file, not by contents.
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static void tap(Activity form, int id) throws InterruptedException {
        Thread.sleep(460); // the form ignores a tap within 450 ms (wall clock) of the last one
        form.findViewById(id).performClick();
    }

    /** Taps "select photo" and picks the file in the picker. */
    private static void pick(Activity form, File file) throws InterruptedException {
        tap(form, R.id.select_photo_btn);
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        // The GET_CONTENT request travels inside an outer intent, so its action is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the picker as if the user chose the file, given as a file: uri.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static ViewGroup images(Activity form) {
        return form.findViewById(R.id.attached_images_layout);
    }

    @Test
    public void aFilledFormWithAnImagePostsItAndShowsTheServersText() throws Exception {
        Activity form = openForm();
        ((EditText) form.findViewById(R.id.email)).setText("me@example.com");
        ((EditText) form.findViewById(R.id.description)).setText("Solved the puzzles, got nothing");
        assertFalse(form.findViewById(R.id.submit).isEnabled());
        pick(form, png("shot"));
        // The thumbnail appears asynchronously, hence the wait before checking submit.
        waitFor("the thumbnail", () -> images(form).getChildCount() == 1);
        assertTrue(form.findViewById(R.id.submit).isEnabled());

        tap(form, R.id.submit);
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Thank you! We received your request about Daily Puzzle with 1 image(s) and will answer to me@example.com.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        Request post = lastRequest("/api/missing");
        assertEquals("tok-12-user-1", post.fields.get("wU"));
        assertEquals("app-1", post.fields.get("app_id"));
        assertEquals("12", post.fields.get("offer_id"));
        assertEquals("user-1", post.fields.get("username"));
        assertEquals("Solved the puzzles, got nothing", post.fields.get("description"));
        // The single image goes as one file part named photo_file+0.
        assertEquals("[photo_file+0]", post.files.keySet().toString());
    }

    @Test
    public void theFormTakesUpToThreeDistinctImagesAndSubmitNeedsAValidEmailAndADescription() throws Exception {
        Activity form = openForm();
        EditText email = form.findViewById(R.id.email), description = form.findViewById(R.id.description);
        email.setText("me@example.com");
        description.setText("Not credited");
        File first = png("first");
        pick(form, first);
        waitFor("the thumbnail", () -> images(form).getChildCount() == 1);
        pick(form, first);
        // Picking the same file again is refused with a toast and adds no thumbnail.
        assertEquals("This image is already attached.", ShadowToast.getTextOfLatestToast());
        pick(form, png("second"));
        pick(form, png("third"));
        waitFor("three thumbnails", () -> images(form).getChildCount() == 3);
        // With three images attached, a further tap is refused before any picker opens.
        tap(form, R.id.select_photo_btn);
        assertEquals("You can attach up to 3 images.", ShadowToast.getTextOfLatestToast());

        View submit = form.findViewById(R.id.submit);
        assertTrue(submit.isEnabled());
        // Without an '@' the email is invalid and submit turns off at once. An empty description
        // does the same.
        email.setText("me.example.com");
        assertFalse(submit.isEnabled());
        email.setText("me@example.com");
        description.setText("");
        assertFalse(submit.isEnabled());
    }
}
