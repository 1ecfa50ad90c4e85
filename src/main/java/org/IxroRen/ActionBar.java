package org.IxroRen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The old screens' title bar (layouts place it as org.IxroRen.ActionBar with id actionbar): a home
 * button, a title and a row of action buttons.
 */
public class ActionBar extends LinearLayout {

	/**
	 * getDrawable() returns 0 for no drawable. The bar then uses getText() for actions and keeps
	 * the current logo for the home action.
	 */
	public interface Action {
		public void performAction(View view);
		public String getText();
		public int getDrawable();
	}

	private final ImageButton homeButton;
	private final TextView upIndicator;
	private final TextView titleView;
	private final LinearLayout actionsView;
	/**
	 * May be null. Home clicks then do nothing.
	 */
	private Action homeAction;

	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		upIndicator = new TextView(context);
		upIndicator.setText("<");
		upIndicator.setVisibility(GONE);
		addView(upIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		homeButton = new ImageButton(context);
		homeButton.setVisibility(GONE);
		addView(homeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		titleView = new TextView(context);
		// Zero width with weight 1, so the title fills the space between the home parts and the
		// actions and pushes the actions to the end.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		actionsView = new LinearLayout(context);
		actionsView.setOrientation(HORIZONTAL);
		addView(actionsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// One listener for the up indicator, the logo and the title, so all three perform the same
		// home action, read at click time.
		OnClickListener homeClick = new OnClickListener() {
			public void onClick(View view) {
				if (homeAction != null) {
					homeAction.performAction(view);
				}
			}
		};
		upIndicator.setOnClickListener(homeClick);
		homeButton.setOnClickListener(homeClick);
		titleView.setOnClickListener(homeClick);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
		upIndicator.setVisibility(show ? VISIBLE : GONE);
	}

	/** A logo of 0 shows no logo. */
	public void setHomeLogo(int resId) {
		// 0 hides the button and clears its image, so no old logo shows if it is made visible
		// again.
		if (resId == 0) {
			homeButton.setImageDrawable(null);
			homeButton.setVisibility(GONE);
		} else {
			homeButton.setImageResource(resId);
			homeButton.setVisibility(VISIBLE);
		}
	}

	public void setHomeAction(Action action) {
		homeAction = action;
		// A null action, or one without a drawable, leaves the current logo as it is.
		if (action != null && action.getDrawable() != 0) {
			setHomeLogo(action.getDrawable());
		}
	}

	/** An action with a drawable shows as an image button, otherwise as a button with its text. */
	public void addAction(final Action action) {
		View view;
		if (action.getDrawable() != 0) {
			ImageButton button = new ImageButton(getContext());
			button.setImageResource(action.getDrawable());
			view = button;
		} else {
			Button button = new Button(getContext());
			button.setText(action.getText());
			view = button;
		}
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				action.performAction(v);
			}
		});
		// Actions are appended in call order. Only removeAllActions takes them away.
		actionsView.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void removeAllActions() {
		actionsView.removeAllViews();
	}
}
