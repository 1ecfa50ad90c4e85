/*
 * Shows text in the custom_toast layout, centered vertically on the screen. makeText builds such a
 * toast and returns it for the caller to show. The constructor builds a separate Toast and shows
 * it at once, so the CustomToast object itself carries no view.
 */
package org.IxroRen;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast extends Toast {

	public CustomToast(Context context, String text) {
		super(context);

		View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
		TextView textTv = (TextView) layout.findViewById(R.id.text);
		

		textTv.setText(text);
		
		
		Toast toast=new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

		toast.setDuration(Toast.LENGTH_LONG);

		toast.setView(layout);

		toast.show();
	}
	/**
	 * The duration argument is not used; the toast always lasts LENGTH_LONG.
	 */
	public static  Toast makeText(Context context, String text, int duration){
		View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
		TextView textTv = (TextView) layout.findViewById(R.id.text);
		

		textTv.setText(text);
		
		
		Toast toast=new Toast(context);
		toast.setMargin(10f, 0f);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

		toast.setDuration(Toast.LENGTH_LONG);

		toast.setView(layout);
		

		return toast;
	}

}
