/*
 * Shows the contents of an NDEF message that launched the activity. On resume, for an
 * NDEF-discovered intent, it reads the first record of the first message. It splits the record's
 * payload at '/' into a remote MAC and a protocol version and writes both to a text view; a parse
 * error shows the stack trace instead.
 */
package com.oppo.gallery3d.app;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;

import com.oppo.gallery3d.R;

public class OppoNfcReceiveActivity extends Activity {
    private TextView msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oppo_nfc_receive);
        msg = (TextView) findViewById(R.id.nfc_msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any other launch action leaves the text view as it is in the layout.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            Parcelable[] rawMsg = getIntent().getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage nMsg = (NdefMessage) rawMsg[0];
            NdefRecord record = nMsg.getRecords()[0];
            // payload format: "<remote mac>/<protocol version>"
            String result = new String(record.getPayload());
            try {
                // For example, "abc/2" gives "abc" and "2"; a payload without '/' has no index 1,
                // so that read throws and the catch branch shows the trace.
                String remoteMac = result.split("/")[0];
                String protocolVersion = result.split("/")[1];
                msg.setText("RemoteMac = " + remoteMac + "; Protocol Version = "
                        + protocolVersion);
            } catch (Exception e) {
                Log.e(OppoNfcReceiveActivity.class.getSimpleName(), Log.getStackTraceString(e));
                msg.setText(Log.getStackTraceString(e));
            }
        }
    }

}
