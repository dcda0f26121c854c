/*
 * Tests the simple menu screens opened through MenuTestBase. Feedback is sent and the screen
 * closes, blank feedback is refused before any network check, and About shows the version and
 * opens the terms page in a viewer.
 */
package com.bririza;

import android.content.Intent;

import com.zalrevik.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuScreensTest extends MenuTestBase {

    @Test
    public void feedbackIsSentAndTheScreenCloses() {
        signedInUser();
        SendFeedBackActivity feedback = open(SendFeedBackActivity.class);
        // The surrounding spaces show that padded text is still accepted and sent.
        type(feedback, R.id.edt_feedback, "  Great drivers  ");
        feedback.findViewById(R.id.btn_submit_feedback).performClick();
        waitUntil(feedback::isFinishing);
        assertEquals("Thank you for your feedback", toast());
    }

    @Test
    public void blankFeedbackIsRefusedBeforeTheNetworkIsAsked() {
        // No signed-in user is needed, because both refusals happen before anything is sent.
        SendFeedBackActivity feedback = open(SendFeedBackActivity.class);
        type(feedback, R.id.edt_feedback, "   ");
        // Going offline before the first tap shows that the blank check runs ahead of the
        // connection check, and that the screen stays open after both.
        goOffline();
        feedback.findViewById(R.id.btn_submit_feedback).performClick();
        assertEquals("Please enter the feedback", toast());
        type(feedback, R.id.edt_feedback, "Hello");
        feedback.findViewById(R.id.btn_submit_feedback).performClick();
        assertEquals("No internet connection", toast());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void aboutUsShowsTheVersionAndOpensTheTerms() {
        AboutUsActivity about = open(AboutUsActivity.class);
        assertEquals("Version 1.0", text(about, R.id.versionNoText));
        about.findViewById(R.id.termsConditionsText).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // Only the path's ending is checked, so the terms page's host can differ.
        assertTrue(terms.getDataString().endsWith("/terms.php"));
    }
}
