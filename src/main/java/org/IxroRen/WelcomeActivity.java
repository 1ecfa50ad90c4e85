/*
 * Activity that only runs the base onCreate and sets no content.
 */
package org.IxroRen;

import android.app.Activity;
import android.os.Bundle;

public class WelcomeActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
