/*
 * Gives OppoNfcReceiveActivity an NDEF-discovered intent that carries one MIME record, then checks
 * the text it shows. The part before the slash appears as the remote MAC and the part after it as
 * the protocol version. A payload without a slash shows the exception's text.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.oppo.gallery3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OppoNfcReceiveActivityTest {
    /**
     * Wraps the payload's bytes in a one-record, one-message NDEF intent, starts the activity and
     * returns its nfc_msg text.
     */
    private String shown(String payload) {
        NdefRecord record = NdefRecord.createMime("application/vnd.oppo.gallery", payload.getBytes());
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
        OppoNfcReceiveActivity activity = Robolectric.buildActivity(OppoNfcReceiveActivity.class, intent)
                .setup().get();
        return ((TextView) activity.findViewById(R.id.nfc_msg)).getText().toString();
    }

    @Test
    public void showsMacAndVersionOfTheFirstRecord() {
        assertEquals("RemoteMac = 00:11:22:33:44:55; Protocol Version = 2", shown("00:11:22:33:44:55/2"));
    }

    @Test
    public void malformedPayloadShowsTheError() {
        assertTrue(shown("no-separator").contains("ArrayIndexOutOfBoundsException"));
    }
}
