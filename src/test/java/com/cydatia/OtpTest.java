/*
 * Tests for the OTP screen opened from the login and from the registration form. The first test
 * delivers texts through receiveSms, and only a text from the expected sender with a PIN must fill
 * the code and finish the sign-in. The second test covers the empty-code and wrong-code errors,
 * resending, changing the number through a dialog, and the referral thank-you dialog that leads
 * home. smsDeliverPdu and pack7 build a raw GSM SMS-DELIVER PDU, so the app's receiver parses a
 * real message instead of a prepared object.
 */
package com.cydatia;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alnolor.LandingScreenActivity;
import com.utilities.AppUtils;
import com.zalrevik.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtpTest extends SignInTestBase {

    @Test
    public void unverifiedLoginOpensOtpScreenAndTheTextedPinVerifies() throws Exception {
        String mobile = newMobile();
        String id = signUp("Neha Shah", mobile, "secret1", "", false).getString("userId");
        LoginScreenActivity login = openLogin();
        type(login, R.id.edt_email, mobile);
        type(login, R.id.edt_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();

        VeryfyOTPActivity otp = startNext(login, VeryfyOTPActivity.class);
        assertEquals(id, otp.getIntent().getStringExtra("USER_ID"));
        assertTrue(otp.getIntent().getBooleanExtra("IS_FROM_LOGIN", false));
        // The screen shows the number with a +91 prefix.
        assertEquals("+91" + mobile, text(otp, R.id.tv_mobile_number));
        // The user is not stored while still unverified. USER_ID only appears once the PIN is
        // accepted.
        assertEquals("", AppUtils.getPreference(app, "USER_ID", ""));

        // the host hands each incoming text to the manifest's SMS_RECEIVED receivers; only ACMERIDE's PIN counts
        String pin = backend.lastOtp(mobile);
        receiveSms("VM-FRIEND", "Your PIN: 1111");
        receiveSms("VM-ACMERIDE", "Your ride is on its way: 1111");
        // Idles the main looper, so any handling of the two ignored texts has run before the field
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(otp, R.id.edt_verification));
        // Only this text is from the expected sender with the PIN wording, and it must fill the
        // field and finish the sign-in to the home screen.
        receiveSms("VM-ACMERIDE", "Your PIN: " + pin);

        nextIntent(otp, LandingScreenActivity.class);
        assertEquals(pin, text(otp, R.id.edt_verification));
        assertEquals(id, AppUtils.getPreference(app, "USER_ID", ""));
        assertEquals("Neha Shah", AppUtils.getPreference(app, "USER_NAME", ""));
    }

    @Test
    public void wrongCodeResendAndChangeNumberThenTheCodeShowsTheThankYouAndOpensHome() throws Exception {
        // The referrer is created verified, and its referral code is passed when registering the
        // new user, so a thank-you dialog can name the referrer.
        JSONObject referrer = signUp("Meera Pillai", newMobile(), "secret1", "", true);
        String mobile = newMobile();
        String id = signUp("Kiran Das", mobile, "secret1", referrer.getString("refferal_code"), false)
                .getString("userId");
        // as the registration form opens it
        VeryfyOTPActivity otp = Robolectric.buildActivity(VeryfyOTPActivity.class, new Intent(app,
                VeryfyOTPActivity.class).putExtra("USER_ID", id).putExtra("USER_PHONE", mobile)).setup().get();
        View verify = otp.findViewById(R.id.btn_verify_user);

        // An empty code is refused locally with a toast before any request is made.
        verify.performClick();
        assertEquals("Please enter the verification code", ShadowToast.getTextOfLatestToast());
        type(otp, R.id.edt_verification, "0000");
        verify.performClick();
        waitForToast("The OTP you entered is incorrect");

        otp.findViewById(R.id.tv_resend_verification_code).performClick();
        waitForToast("OTP sent again to " + mobile);
        assertEquals(View.VISIBLE, otp.findViewById(R.id.tv_otp_verification).getVisibility());

        otp.findViewById(R.id.tv_change_number).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        String newMobile = newMobile();
        // A number starting with 6 must be refused as invalid, while the original newMobile is
        // accepted below.
        type(change.findViewById(R.id.edt_mobile), "6" + newMobile.substring(1));
        change.findViewById(R.id.btn_ok).performClick();
        assertEquals("Enter a valid mobile number", ShadowToast.getTextOfLatestToast());
        type(change.findViewById(R.id.edt_mobile), newMobile);
        change.findViewById(R.id.btn_ok).performClick();
        waitForToast("Mobile number changed. An OTP has been sent to " + newMobile);
        assertEquals("+91" + newMobile, text(otp, R.id.tv_mobile_number));
        // The new number must also replace USER_PHONE in the stored preferences.
        assertEquals(newMobile, AppUtils.getPreference(app, "USER_PHONE", ""));

        type(otp, R.id.edt_verification, backend.lastOtp(newMobile));
        verify.performClick();
        // Waits until a dialog other than the change-number one is the latest, which is the
        // thank-you dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != change);
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) thanks.findViewById(R.id.tv_code)).getText().toString()
                .contains("Meera Pillai's referral code"));
        thanks.findViewById(R.id.btn_cancel).performClick();
        nextIntent(otp, LandingScreenActivity.class);
        assertEquals(id, AppUtils.getPreference(app, "USER_ID", ""));
    }

    private static void type(View field, String text) {
        ((android.widget.EditText) field).setText(text);
    }

    private void receiveSms(String sender, String body) {
        // The broadcast carries a pdus array with one PDU and the "3gpp" format, as the platform's
        // SMS_RECEIVED broadcast does.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsDeliverPdu(sender, body)}).putExtra("format", "3gpp"));
    }

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, 7-bit text, as the radio hands it up. */
    private static byte[] smsDeliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // Computed as the bits of the packed sender rounded up to semi-octets. For example,
        // "VM-FRIEND" has 9 characters, or 63 bits, and (63 + 3) / 4 gives 16.
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // alphanumeric address
        pdu.writeBytes(pack7(sender));
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // GSM 7-bit data coding
        pdu.writeBytes(new byte[] {0x52, 0x21, 0x51, 0x02, 0x00, 0x00, 0x00}); // time stamp
        // In 7-bit coding the user-data length counts characters, not packed bytes.
        pdu.write(body.length());
        pdu.writeBytes(pack7(body));
        return pdu.toByteArray();
    }

    /** GSM 7-bit packing; the texts here use only characters whose GSM code equals their ASCII code. */
    private static byte[] pack7(String text) {
        // Rounds the bits up to whole bytes. For example, "Your PIN: 1111" has 14 characters, or
        // 98 bits, and (98 + 7) / 8 gives 13 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit i * 7, and the mask keeps its low seven bits.
            int bit = i * 7, c = text.charAt(i) & 0x7f;
            // The byte cast drops any bits shifted past the eighth position, and those are written
            // to the next byte below.
            packed[bit / 8] |= (byte) (c << (bit % 8));
            // A character starting at bit offset 0 or 1 fits in its byte, while offsets 2 to 7
            // spill over. For example, i = 1 starts at bit 7, leaving one bit in byte 0 and six in
            // byte 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return packed;
    }
}
