/*
 * Watches incoming SMS for a PIN message from a sender whose name contains ACMERIDE, extracts the
 * code after the colon, and rebroadcasts it within the app as a MESSAGE_NOTIFICATION_COUNT intent
 * carrying VERIFICATION_CODE.
 */
package com.utilities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

@SuppressLint("DefaultLocale")
public class IncomingSmsReceiver extends BroadcastReceiver {

    // Get the object of SmsManager
    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundles = intent.getExtras();

        // Any failure, such as a missing pdus entry or a body without a colon, is only logged.
        try {

            if (bundles != null) {

                final Object[] pdusObj = (Object[]) bundles.get("pdus");
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String senderNum = currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getMessageBody();
                    if (senderNum.toUpperCase().contains("ACMERIDE") && message.contains("PIN")) {
                        // "Your PIN: 1234" splits into two parts and value[1] trims to "1234";
                        // with more colons only the text between the first two is sent.
                        String value[] = message.split(":");
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("MESSAGE_NOTIFICATION_COUNT");
                        // Limits delivery of the code to receivers in this app's own package.
                        broadcastIntent.setPackage(context.getPackageName());
                        broadcastIntent.putExtra("VERIFICATION_CODE", value[1].trim());
                        context.sendBroadcast(broadcastIntent);
                        // Only the first matching message in a batch is forwarded.
                        break;
                    }


                }

            }

        } catch (Exception e) {
            Log.e("SmsReceiver", "Exception smsReceiver" + e);

        }
    }
}
