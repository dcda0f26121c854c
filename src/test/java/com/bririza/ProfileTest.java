/*
 * Tests for the profile and change-password screens against the backend. The first test opens the
 * profile with a stale stored name to show that it refreshes from the server. It then exercises
 * copy, share and language, takes a camera photo through the crop screen, and saves edits that
 * must reach the stored preferences. The password tests check that a changed password is the one
 * the backend accepts at login, and that the form's checks run in the order blank, mismatch,
 * network. The last test shows that a blank name and another account's mobile are both refused
 * without touching the stored phone.
 */
package com.bririza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cropimage.CropImage;
import com.utilities.AppUtils;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends MenuTestBase {

    @Test
    public void profileShowsRefreshesAndSavesEditsWithACameraPhoto() throws Exception {
        signedInUser();
        // Overwrites the name stored by signedInUser. The name field can only reach "Asha Rao"
        // again if the screen reloads the profile from the backend.
        AppUtils.savePreference(app, "USER_NAME", "Stale name");
        LeftmenuEditProfileActivity profile = open(LeftmenuEditProfileActivity.class);
        // The mobile is checked at once, while the name needs a wait, because only the name is
        // expected to change after the server reply.
        assertEquals(mobile, text(profile, R.id.edt_mobile));
        waitUntil(() -> text(profile, R.id.edt_name).equals("Asha Rao"));
        // The code is "ASHA" followed by the user id, so with userId 17 it would read ASHA17.
        assertEquals("ASHA" + userId, text(profile, R.id.tv_refereal_code));

        profile.findViewById(R.id.rel_coupon).performLongClick();
        assertEquals("ASHA" + userId, clipboard());
        profile.findViewById(R.id.rel_share).performClick();
        Intent share = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("referral code ASHA" + userId));
        profile.findViewById(R.id.tv_change_language).performClick();
        assertEquals(SelectLanguageActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // photo: camera, then the crop screen
        profile.findViewById(R.id.img_profile).performClick();
        // Item 1 of the photo dialog is the one that starts the camera intent checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera itself is not run: a 400 by 300 JPEG is written to the file named in
        // EXTRA_OUTPUT before RESULT_OK is delivered.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera result must lead straight to the crop screen. Its save click's result code
        // and intent are then handed back to the profile by hand.
        CropImage crop = startNext(profile, CropImage.class);
        crop.findViewById(R.id.btn_crop_save).performClick();
        shadowOf(profile).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        type(profile, R.id.edt_name, "Asha R");
        // Swaps the leading 9 for an 8, so 9123456789 becomes 8123456789: still ten digits, and
        // different from the registered number.
        String newMobile = "8" + mobile.substring(1);
        type(profile, R.id.edt_mobile, newMobile);
        profile.findViewById(R.id.btn_done).performClick();
        // Done finishes the screen only after the save succeeds, so the preference checks below
        // see the saved values.
        waitUntil(profile::isFinishing);
        assertEquals("Your profile is updated", toast());
        assertEquals(userId, AppUtils.getPreference(app, "USER_ID", ""));
        assertEquals("Asha R", AppUtils.getPreference(app, "USER_NAME", ""));
        assertEquals(newMobile, AppUtils.getPreference(app, "USER_PHONE", ""));
        // The stored photo is the backend's image path for this user,
        // profile_<userId>_<digits>.jpg, after the uploaded photo.
        assertTrue(AppUtils.getPreference(app, "USER_PHOTO", "").matches(".*/img/profile_" + userId + "_\\d+\\.jpg"));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() {
        signedInUser();
        LeftmenuEditProfileActivity profile = open(LeftmenuEditProfileActivity.class);
        profile.findViewById(R.id.tv_change_password).performClick();
        ChangePasswordActivity change = startNext(profile, ChangePasswordActivity.class);
        type(change, R.id.edt_old_password, "wrong");
        type(change, R.id.edt_new_password, "newPass9");
        type(change, R.id.edt_confirm_password, "newPass9");
        // The first attempt uses a wrong old password. The screen must show the server's error and
        // stay open before the retry with the real one.
        change.findViewById(R.id.btn_chnage_password).performClick();
        waitForToast("Your old password is not correct");
        assertFalse(change.isFinishing());
        type(change, R.id.edt_old_password, password);
        change.findViewById(R.id.btn_chnage_password).performClick();
        waitUntil(change::isFinishing);
        assertEquals("Your password has been changed", toast());
        // The old password must no longer log in, which shows that the change reached the backend
        // and was not only a local check.
        assertEquals("failure", post("applogin", "mobileNo", mobile, "password", password).get("status").getAsString());
        assertEquals("success", post("applogin", "mobileNo", mobile, "password", "newPass9").get("status").getAsString());
    }

    @Test
    public void passwordChecksComeInOrderBlankThenMismatchThenNetwork() {
        signedInUser();
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        EditText confirm = change.findViewById(R.id.edt_confirm_password);
        // Spaces alone count as an empty new password.
        type(change, R.id.edt_new_password, "   ");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Enter new password", toast());
        type(change, R.id.edt_new_password, "abc");
        // The trailing space makes the confirmation differ, so the comparison is not trimmed.
        confirm.setText("abc ");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Passwords must be the same", toast());
        confirm.setText("abc");
        // The network is cut only once both fields match, so the no-internet toast proves the
        // network check comes after the field checks.
        goOffline();
        change.findViewById(R.id.btn_chnage_password).performClick();
        assertEquals("No internet connection", toast());
        assertFalse(change.isFinishing());
    }

    @Test
    public void profileEditIsRefusedForABlankNameAndATakenMobile() {
        signedInUser();
        // The first user's number is kept. The second signedInUser call then replaces every field
        // with a new account, so otherMobile belongs to someone else.
        String otherMobile = mobile;
        signedInUser();
        LeftmenuEditProfileActivity profile = open(LeftmenuEditProfileActivity.class);
        // Edits start only after the progress bar is gone, that is, after the screen's own load.
        waitUntil(() -> profile.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        type(profile, R.id.edt_name, "");
        profile.findViewById(R.id.btn_done).performClick();
        assertEquals("Please enter your name", toast());
        type(profile, R.id.edt_name, "Other");
        type(profile, R.id.edt_mobile, otherMobile);
        profile.findViewById(R.id.btn_done).performClick();
        waitForToast("This mobile number is already registered");
        assertFalse(profile.isFinishing());
        // The refused change must leave the stored phone as the current user's number.
        assertEquals(mobile, AppUtils.getPreference(app, "USER_PHONE", ""));
    }
}
