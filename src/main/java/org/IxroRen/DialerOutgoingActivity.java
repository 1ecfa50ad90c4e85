/*
 * Shows a yes/no dialog offering to replace a dialed number with a local one. The "orig" extra
 * holds the number the user entered and "uri" holds the substitute. Yes opens the dialer with the
 * substitute and No with the original, and either way the activity finishes; with no extras it
 * closes at once.
 */
package org.IxroRen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialerOutgoingActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.button_dialog);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			final String origNumToCall = extras.getString("orig");
			final String numToCall = extras.getString("uri");

			Button yes = (Button) findViewById(R.id.button_dialog_bttn_yes);
			Button no = (Button) findViewById(R.id.button_dialog_bttn_no);
			TextView diagTxt = (TextView) findViewById(R.id.button_dialog_txt);

			diagTxt.setText("KeKu\n\n Is " + numToCall + " local to you? KeKu " +
							"create this Local Number for " + origNumToCall);

			yes.setText("Yes");
			no.setText("No");

			no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ACTION_DIAL only fills in the dialer, so the user still places the call;
					// NEW_TASK lets the dialer start as its own task.
					Intent newIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", origNumToCall, null));
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(newIntent);
					finish();
				}
			});

			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent newIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", numToCall, null));
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(newIntent);
					finish();
				}
			});
		} else {
			finish();
		}
	}
}
