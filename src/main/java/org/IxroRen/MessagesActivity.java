/*
 * Shows the user's sent texts as an expandable list, one group per order ID read from the local
 * message database, with the message body as the group's single child. onResume sends the static
 * outgoing queue on a background task. Each text goes out through KekuApi, split into numbered
 * 150-character parts when it is longer, and each returned ID is stored and then added to the
 * list. The adapter owns a Timer that polls KekuApi every 3 seconds for unfinished orders, writes
 * the results to the database and posts a redraw to the main thread. onPause stops that polling
 * and onResume restarts it, so the timer must follow whichever adapter is current.
 */
package org.IxroRen;

import com.ixroren.KekuApplication;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MessagesActivity extends TrackedActivity {

	private ActionBar actionBar;
	private ActionBar.Action createMsg;

	private ExpandableListAdapter adapter;
	private ExpandableListView messageListView;

	private TextView emptyListTv;

	/**
	 * Request code for the compose screen; onActivityResult ignores the result, and new texts
	 * arrive through the static queue instead.
	 */
	final int CREATE_MESSAGE = 190929;
	/**
	 * True for 3.5 seconds after a first back press; a second press inside that window exits the
	 * app.
	 */
	private boolean backPressed = false;
	private Toast backDialog;

	/**
	 * Order IDs returned by the send calls in onResume; they are added to the list as new groups
	 * only once the batch has finished, including a batch that stopped at a failure.
	 */
	public static ArrayList<String> ordersToUpdate = new ArrayList<String>();
	/**
	 * Queued outgoing messages, each a map with contactID, contactName, contactPhone, date, status
	 * and message. onResume sends them and removes them from the queue; messages after a failed
	 * one stay queued.
	 */
	public static ArrayList<HashMap<String, String>> ordersToUpdate2 = new ArrayList<HashMap<String, String>>();
	/**
	 * Built once, on the first onResume, and reused; the status poll shows it when an order
	 * reports no credit.
	 */
	private Dialog addCreditDialog;

	// ////////////////////////////////
	// / OnCreate
	// ////////////////////////////////
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		trackTitle = "/Texting";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.texting);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Text");

		// Action bar button that opens the compose screen through createMessage.
		createMsg = new ActionBar.Action() {

			@Override
			public void performAction(final View view) {
				createMessage();
			}

			@Override
			public int getDrawable() {
				return R.drawable.bttn_write_msg;
			}

			@Override
			public String getText() {
				return "";
			}
		};
		actionBar.addAction(createMsg);

		emptyListTv = (TextView) findViewById(R.id.texting_description_txt);

		messageListView = (ExpandableListView) findViewById(R.id.texting_message_lv);

		// A placeholder adapter is needed because displayData first calls stopTimer on the current
		// adapter; the timer this constructor starts is stopped there at once.
		adapter = new ExpandableListAdapter(this, null, null);

		displayData();
	}

	// ////////////////////////////////
	// / Display Data
	// ////////////////////////////////
	public void displayData() {
		@SuppressWarnings("unused") ArrayList<String> singleMessage = new ArrayList<String>();
		// The poll timer of the adapter being replaced is ended first.
		adapter.stopTimer();

		ContSyncDbHandler cdb = new ContSyncDbHandler(this);
		ArrayList<String> messageOrderIDs = cdb.getMessageOrderIDs();

		// Even with no stored orders an empty adapter is set, because the send task later reads
		// the list's adapter, adds groups to it and then unhides the list.
		if (messageOrderIDs.size() == 0) {
			// empty list
			emptyListTv.setVisibility(View.VISIBLE);
			messageListView.setVisibility(View.GONE);

			adapter = new ExpandableListAdapter(this, null, null);
			messageListView.setAdapter(adapter);
		} else {

			HashMap<String, HashMap<String, String>> messageOrders = new HashMap<String, HashMap<String, String>>();
			// IDs with missing or empty info are left out of the map but stay in messageOrderIDs,
			// so they still get a group; getGroupView then shows "?" with the failed icon, and
			// getChildView shows empty text.
			for (String id : messageOrderIDs) {
				HashMap<String, String> messageInfo = cdb.getMessageInfo(id);
				if (messageInfo != null && !messageInfo.isEmpty()) {
					messageOrders.put(id, messageInfo);
				}
			}

			emptyListTv.setVisibility(View.GONE);
			messageListView.setVisibility(View.VISIBLE);

			// The constructor queues orders whose status is still "99" or "0" for polling.
			adapter = new ExpandableListAdapter(this, messageOrders,
					messageOrderIDs);
			messageListView.setAdapter(adapter);
		}
		cdb.close();
	}

	// ////////////////////////////////
	// / Timer alert
	// ////////////////////////////////
	public final void timerAlert() {
		// Runs on the main thread; after 3500 ms it clears the flag, so a later back press only
		// shows the toast again.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				backPressed = false;
			}
		}, 3500);
	}

	// ////////////////////////////////
	// / On back pressed
	// ////////////////////////////////
	@Override
	public void onBackPressed() {
		// While a call is in progress a back press only clears the flag and never exits.
		if (KekuApplication.getKeku().getCallsManager().isCallInProgress().getValue()) {
			backPressed = false;
		} else {
			if (!backPressed) {
				backPressed = true;
				backDialog = Toast.makeText(
						this,
						"Press back again to exit",
						Toast.LENGTH_LONG);
				backDialog.show();
				timerAlert();
			} else {
				backPressed = false;
				backDialog.cancel();
				KekuApplication.exit();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops status polling while the screen is hidden; onResume starts it again.
		adapter.stopTimer();
		// Every group is collapsed, so the list comes back fully closed.
		int count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			messageListView.collapseGroup(i);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Polling resumes whenever the screen returns to the front.
		adapter.startTimer();
		String msg = "Add credit to send this text.";

		if (addCreditDialog == null) {
			addCreditDialog = KekuUtil.messageDialog(this, msg);
			addCreditDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					EasyTracker.getTracker().trackPageView(
							"/popup_TextAddCredit");
				}
			});
		}

		// send messages
		if (ordersToUpdate2 != null && !ordersToUpdate2.isEmpty()) {
			// The task's fields keep the values of the last message read, so after a failure
			// onPostExecute still holds the contact fields and text of the message that failed.
			AsyncTask<Void, Void, Void> sendMsgsTask = new AsyncTask<Void, Void, Void>() {

				boolean success = true;
				// Counts queue entries taken so far, including the one that failed, so that many
				// are removed from the front of the queue afterwards.
				int processed = 0;
				// Opened when the task is built and closed in onPostExecute, after the new IDs
				// have been read back.
				ContSyncDbHandler cdb = new ContSyncDbHandler(MessagesActivity.this);
				String contactID = "", contactName = "", contactPhone = "", date = "", status = "", wholeMessage = "";

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Void doInBackground(Void... params) {
					// The loop stops at the first failed message; messages after it are not read.
					for (int i = 0; i < ordersToUpdate2.size() && success; i++) {
						processed = i + 1;
						contactID = ordersToUpdate2.get(i).get("contactID");
						contactName = ordersToUpdate2.get(i).get("contactName");
						contactPhone = ordersToUpdate2.get(i).get("contactPhone");
						date = ordersToUpdate2.get(i).get("date");
						status = ordersToUpdate2.get(i).get("status");
						wholeMessage = ordersToUpdate2.get(i).get("message");

						// Part count is the length divided by 150, rounded up: 320 chars give 2 +
						// 1 = 3 parts, exactly 150 gives 1, and an empty text gives 0, which is
						// not above 1, so it is sent whole.
						int messageCount = wholeMessage.length() / 150;
						if (wholeMessage.length() % 150 > 0) {
							messageCount += 1;
						}
						boolean splitMessages = false;
						if (messageCount > 1) {
							splitMessages = true;
						}

						// only split if necessary
						if (splitMessages) {
							for (int j = 0; j < messageCount && success; j++) {
								String message;

								// Slices part j. For 320 chars the parts are [0,150), [150,300)
								// and [300,320), each sent as "msg j/n:" plus the slice.
								if (wholeMessage.substring(150 * j).length() > 150) {
									message = wholeMessage.substring(150 * j,
											150 * (j + 1));
								} else {
									message = wholeMessage.substring(150 * j);
								}

								// send each message
								String id = KekuApi.sendPersonalSMS(
										Settings.getLogin(MessagesActivity.this),
										Settings.getPassword(MessagesActivity.this),
										contactPhone,
										"msg " + (j + 1) + "/" + messageCount
										+ ":" + message);
								// A part fails on no connection or when the returned ID is the
								// literal "failed". Setting j to messageCount ends the part loop
								// and success false ends the outer loop, so parts already sent
								// stay stored and listed.
								if (KekuApi.NoInternet || id.equals("failed")) {
									success = false;
									j = messageCount;
								} else {
									// successfully sent and received back an id
									ordersToUpdate.add(id);

									// insert
									SimpleDateFormat df = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									// The stored date is the send time in the yyyy-MM-dd HH:mm:ss
									// form that getDisplayDate splits on its space.
									String dateNow = df.format(Calendar
											.getInstance().getTime());
									// Each part is stored as its own order row, holding the
									// prefixed text that was actually sent.
									cdb.insertMessage(
											id,
											contactID,
											contactName,
											contactPhone,
											dateNow,
											status,
											"msg " + (j + 1) + "/"
											+ messageCount + ":"
											+ message);
								}
							}
						} else {
							// send whole message
							String id = KekuApi.sendPersonalSMS(Settings
									.getLogin(MessagesActivity.this),
									Settings.getPassword(MessagesActivity.this),
									contactPhone, wholeMessage);
							// Same failure test as for parts; a failed unsplit message stores
							// nothing.
							if (KekuApi.NoInternet || id.equals("failed")) {
								success = false;
							} else {
								// successfully sent and received back an id
								ordersToUpdate.add(id);

								// insert
								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								String dateNow = df.format(Calendar
										.getInstance().getTime());

								cdb.insertMessage(id, contactID, contactName,
										contactPhone, dateNow, status,
										wholeMessage);
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void unused) {
			
					// On failure the texts already sent are still listed, and the contact fields of
					// the failed message are passed to the compose screen for a retry.
					if (!success) {
						Dialog d;
						// send new create message intent, retry
						Intent msgIntent = new Intent(MessagesActivity.this,
								MessageCreateActivity.class);
						// The compose screen uses this flag together with the filled fields below
						// to offer the text again.
						msgIntent.putExtra("retryMessage", true);

						// populate fields
						msgIntent.putExtra("contactSearchText", contactName);
						msgIntent.putExtra("contactID", contactID);
						msgIntent.putExtra("contactName", contactName);
						msgIntent.putExtra("contactPhone", contactPhone);
						// The whole original text is passed, even when some of its parts were
						// already sent.
						msgIntent.putExtra("message", wholeMessage);

						// show error dialog
						final Intent newIntent = msgIntent;
						EasyTracker.getTracker().trackPageView(
								"/popup_TextErrorSending");
						d = KekuUtil
								.messageDialog(
										MessagesActivity.this,
										"Unable to send this message. Please try again.");
						// The compose screen opens from the dialog's cancel listener, not when the
						// dialog is shown.
						d.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								MessagesActivity.this.startActivity(newIntent);
							}

						});
						d.show();
					}
					// Sent messages
					adapter = (ExpandableListAdapter) messageListView
							.getExpandableListAdapter();
					// Falls back to an empty adapter when the list view holds none.
					if (adapter == null) {
						adapter = new ExpandableListAdapter(
								MessagesActivity.this, null, null);
					}
					// addGroup inserts at position 0, so IDs A then B end up with B above A; it
					// also queues each one for status polling.
					for (String id : ordersToUpdate) {
						HashMap<String, String> messageInfo = cdb
								.getMessageInfo(id);
						if (messageInfo != null && !messageInfo.isEmpty()) {
							adapter.addGroup(id, messageInfo);
						}
					}

					// display first time message view
					if (!ordersToUpdate.isEmpty() && messageListView.getVisibility() == View.GONE) {
						emptyListTv.setVisibility(View.GONE);
						messageListView.setVisibility(View.VISIBLE);
					}
					cdb.close();
					// Only the messages handled leave the queue; those after a failure stay queued.
					ordersToUpdate2.subList(0, processed).clear();
					// Clears the static ID list so the next batch starts from nothing.
					ordersToUpdate.clear();
					// Restarts polling so the new orders are checked at once.
					adapter.startTimer();
				}

			};
			sendMsgsTask.execute();
		}
	}

	public void createMessage() {
		EasyTracker.getTracker().trackEvent("app_bttn", "Texting",
				"WriteText", -1);

		Intent newIntent = new Intent(MessagesActivity.this,
				MessageCreateActivity.class);
		// startActivityForResult is used, but the result is dropped in onActivityResult.
		startActivityForResult(newIntent, CREATE_MESSAGE);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// results are intentionally ignored
	}

	/**
	 * Turns a stored yyyy-MM-dd HH:mm:ss date into list text: time only when the day difference is
	 * below 1, "Yesterday" plus a line break plus the time at 1, a weekday name plus the time from
	 * 2 to 6, and the formatted date, a space and the time at 7 or more.
	 */
	public String getDisplayDate(String orderDate) {
		// format: yyyy-MM-dd HH:mm:ss
		String[] y = orderDate.split(" ");
		// Date.valueOf throws IllegalArgumentException on a date part that is not yyyy-[m]m-[d]d;
		// getGroupView calls this inside a try, so such a row shows the failed icon.
		Date myDate = Date.valueOf(y[0]);
		Date today = new Date(System.currentTimeMillis());

		long days = KekuUtil.DateDiff("dd", myDate, today);

		String time = KekuUtil.formatTime(this, y[1]);

		if (days < 1) {
			// today
			time = KekuUtil.formatTime(this, y[1]);

		} else if (days == 1) {
			// yesterday
			time = "Yesterday" + "\n" + time;
		} else if (days < 7 && days > 1) {
			// days since then
			Calendar cal = Calendar.getInstance();
			cal.setTime(myDate);
			// Calendar numbers Sunday as 1 through Saturday as 7, so every valid value hits a
			// named case.
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			switch (dow) {
			case (1):
				time = "Sunday\n" + time;
				break;
			case (2):
				time = "Monday\n" + time;
				break;
			case (3):
				time = "Tuesday\n" + time;
				break;
			case (4):
				time = "Wednesday\n" + time;
				break;
			case (5):
				time = "Thursday\n" + time;
				break;
			case (6):
				time = "Friday\n" + time;
				break;
			case (7):
				time = "Saturday\n" + time;
				break;
			default:
				break;
			}

		} else {
			// greater than or equal to 7 days
			time = KekuUtil.formatDate(this, y[0]) + " " + time;
		}

		return time;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu is rebuilt each time it opens, and the rates item is dropped from this screen.
		menu.clear();
		inflater.inflate(R.menu.default_menu, menu);
		menu.removeItem(R.id.menu_rates2);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add-credit item returns true; exit and unknown items return false.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_add_credit3: {
			Intent creditIntent = new Intent("android.intent.action.MAIN");
			creditIntent.setClass(this, AddCreditActivity.class);
			startActivity(creditIntent);
			handled = true;
			break;
		}
		case R.id.menu_exit2:
			// Hides the service icon if the service exists, but exits only when no call is in
			// progress.
			if (KekuService.getInstance() != null) {
				KekuService.getInstance().showIcon(false);
			}
			if (!KekuApplication.getKeku().getCallsManager().isCallInProgress().getValue()) {
				KekuApplication.exit();
			}
			break;
		default: {
			Log.e("Messages Activity", "Unknown menu item [" + item + "]");
			break;
		}
		}
		return handled;
	}

	/**
	 * Backs the list with two structures that must agree: orderPositions gives the order ID for
	 * each group position, and messageOrders maps each ID to its field map. It also runs the
	 * status-polling timer.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {

		private Context context;
		private HashMap<String, HashMap<String, String>> messageOrders;

		private ArrayList<String> orderPositions;

		public ExpandableListAdapter(Context context,
				HashMap<String, HashMap<String, String>> messageOrders,
				ArrayList<String> orderIDs) {
			super();
			this.context = context;

			// Null inputs become empty collections, so the group count is 0.
			if (messageOrders == null) {
				this.messageOrders = new HashMap<String, HashMap<String, String>>();
			} else {
				this.messageOrders = messageOrders;
			}

			if (orderIDs == null) {
				this.orderPositions = new ArrayList<String>();
			} else {
				// The caller's ID list is kept as the position list, so addGroup prepends into
				// that same list.
				this.orderPositions = orderIDs;

				// add uncompleted orders to update
				for (String orderID : messageOrders.keySet()) {
					if (messageOrders.get(orderID).get("status").equals("99")
							|| messageOrders.get(orderID).get("status")
							.equals("0")) {
						ordersToUpdate.put(orderID, 0);
					}
				}
			}

			// timer
			handler = new Handler();
			updateTimer = new Timer();
			updateTask = new TimerTask() {
				@Override
				public void run() {
					// Any exception during a poll is swallowed; an uncaught exception in a
					// TimerTask would end the Timer's thread and stop all later polls.
					try {
						updateStatuses();
					} catch (Exception e) {
					}
				}
			};
			// The first poll runs at once, and later polls follow every 3000 ms.
			updateTimer.scheduleAtFixedRate(updateTask, 0, 3000);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			ArrayList<String> message = new ArrayList<String>();
			// Returns a two-element list of the order ID and its text, or an empty list when there
			// are no groups or the ID is blank.
			if (orderPositions == null || !(orderPositions.size() > 0)) {

			} else {
				String orderID = orderPositions.get(groupPosition);
				if (orderID == null || orderID.equals("")) {

				} else {
					message.add(orderID);
					message.add(messageOrders.get(orderID).get("message"));
				}
			}

			return message;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			String orderID = orderPositions.get(groupPosition);
			HashMap<String, String> messageInfo = messageOrders.get(orderID);
			String message = messageInfo == null ? "" : messageInfo.get("message");
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.listview_texting_message_expand, null);
			}

			TextView text = (TextView) convertView
					.findViewById(R.id.texting_message_txt);
			text.setText(message);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group has exactly one child, the message body.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			HashMap<String, HashMap<String, String>> temp = new HashMap<String, HashMap<String, String>>();
			// Returns a single-entry map from ID to field map, whose value can be null, or an
			// empty map for a blank ID.
			String key = orderPositions.get(groupPosition);
			if (key == null || key.equals("")) {
				// error
			} else {
				HashMap<String, String> temp2 = new HashMap<String, String>();
				temp2 = messageOrders.get(key);
				temp.put(key, temp2);
			}
			return temp;
		}

		public void addGroup(String orderID, HashMap<String, String> messageInfo) {
			messageOrders.put(orderID, messageInfo);
			// Prepending keeps the newest order at the top.
			orderPositions.add(0, orderID);

			// add to update timer
			ordersToUpdate.put(orderID, 0);

			notifyDataSetChanged();
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			// Expanding a group whose status is failed ("1") or no credit ("200") resends it.
			String orderID = orderPositions.get(groupPosition);
			if (messageOrders.get(orderID) == null) {
				return;
			}
			String status = messageOrders.get(orderID).get("status");
			// For retrying
			if (status.equals("1") || status.equals("200")) {
				// reset and set to waiting
				ordersToUpdate.put(orderID, 0);
				// The local status becomes "0" and the poll count restarts at 0, so the spinner
				// shows again; the database row keeps its old status until the next poll writes
				// one.
				messageOrders.get(orderID).put("status", "0");
				notifyDataSetChanged();

				// call the api
				AsyncTask<String, Void, Void> reSendTask = new AsyncTask<String, Void, Void>() {

					@Override
					protected Void doInBackground(String... params) {
						String orderID = params[0];
						// Runs off the main thread; the resend's outcome is learned only through
						// later polling.
						KekuApi.reSendSMS(
								Settings.getLogin(MessagesActivity.this),
								Settings.getPassword(MessagesActivity.this), orderID);
						return null;

					}

				};
				reSendTask.execute(orderID);
			}
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			String orderID = orderPositions.get(groupPosition);

			HashMap<String, HashMap<String, String>> groupInfo = (HashMap<String, HashMap<String, String>>) getGroup(groupPosition);

			String name = "?";
			// Stays "?" when the group's info is missing and the lookup throws.
			try {
				name = groupInfo.get(orderID).get("contactName");
			} catch (Exception e) {
			}

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.listview_texting_message, null);
			}

			TextView displayNameTxt = (TextView) convertView
					.findViewById(R.id.texting_message_contact);
			ProgressBar statusBar = (ProgressBar) convertView
					.findViewById(R.id.texting_message_progress);
			ImageView statusFailed = (ImageView) convertView
					.findViewById(R.id.texting_message_failed);
			TextView dateTxt = (TextView) convertView
					.findViewById(R.id.texting_message_date);
			try {
				// "1", "0", "99", "200", "2" or "3"
				// Failed, in progress, waiting status, no credit, sent,
				// delivered
				if (groupInfo.get(orderID).get("status").equals("1")
						|| groupInfo.get(orderID).get("status")
						.equals("200")) { // Error
					statusBar.setVisibility(View.INVISIBLE);
					statusFailed.setVisibility(View.VISIBLE);
					dateTxt.setVisibility(View.INVISIBLE);
				} else if (groupInfo.get(orderID).get("status").equals("2")
						|| groupInfo.get(orderID).get("status").equals("3")) { // sent
					// or
					// delivered
					statusBar.setVisibility(View.INVISIBLE);
					statusFailed.setVisibility(View.INVISIBLE);
					dateTxt.setVisibility(View.VISIBLE);
					if (groupInfo.get(orderID).get("date") != null
							&& !groupInfo.get(orderID).get("date").equals("")) {
						dateTxt.setText(getDisplayDate(groupInfo.get(orderID).get(
								"date")));
					}
				} else if (groupInfo.get(orderID).get("status").equals("99")
						|| groupInfo.get(orderID).get("status").equals("0")) { // status
					// not
					// updated
					statusBar.setVisibility(View.VISIBLE);
					statusFailed.setVisibility(View.INVISIBLE);
					dateTxt.setVisibility(View.INVISIBLE);

					if (ordersToUpdate.get(orderID) != null) {
						// The bar shows the poll count times 3; counts 0 to 9 give 0 to 27, since
						// the count is removed at 10.
						statusBar.setProgress(ordersToUpdate.get(orderID) * 3);
					}
				}
			} catch (Exception e) {
				// Any exception, such as a missing status or a date that cannot be parsed, shows
				// the failed icon.
				statusBar.setVisibility(View.INVISIBLE);
				statusFailed.setVisibility(View.VISIBLE);
				dateTxt.setVisibility(View.INVISIBLE);
			}

			displayNameTxt.setText(name);

			return convertView;
		}

		@Override
		public int getGroupCount() {
			return orderPositions.size();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		// ////////////////////////////////
		// / TIMER TASKS
		// ////////////////////////////////
		// followup timer
		final private String FAILED = "1", PENDING_START = "0", PENDING = "99",
				NO_CREDIT = "200", SENT = "2", SENT2 = "3";
		/**
		 * This map shadows the activity's static list inside the adapter: it maps each order ID
		 * still being polled to the number of polls made so far.
		 */
		private HashMap<String, Integer> ordersToUpdate = new HashMap<String, Integer>();
		private Timer updateTimer;
		private TimerTask updateTask;
		private final Handler handler;

		/**
		 * A cancelled Timer cannot be scheduled again, so startTimer always builds a new Timer and
		 * task.
		 */
		public void stopTimer() {
			updateTask.cancel();
			updateTimer.cancel();
			updateTimer.purge();
		}

		public void startTimer() {
			try {
				stopTimer();
				updateTimer = new Timer();
				updateTask = new TimerTask() {
					@Override
					public void run() {
						try {
							updateStatuses();
						} catch (Exception e) {

						}
					}

				};
				updateTimer.scheduleAtFixedRate(updateTask, 0, 3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the Timer thread; the network call and the database writes happen here, and only
		 * the redraw is posted to the main thread.
		 */
		public void updateStatuses() {
			if (ordersToUpdate.size() != 0) {
				boolean noCredit = false;
				String status;
				HashMap<String, String> statuses;
				// The IDs are copied into a list so they can be passed to the status request.
				ArrayList<String> temp = new ArrayList<String>();

				for (String orderID : ordersToUpdate.keySet()) {
					temp.add(orderID);
				}

				statuses = KekuApi.getStatusSMS(Settings
						.getLogin(MessagesActivity.this), Settings
						.getPassword(MessagesActivity.this), temp);
				ContSyncDbHandler cdb = new ContSyncDbHandler(MessagesActivity.this);
				// Each returned order's count goes up by one. When it reaches 10, about 30 seconds
				// at 3-second polls, the order leaves the map, and if it is still not final it is
				// marked failed.
				for (String orderID : statuses.keySet()) {
					int count = ordersToUpdate.get(orderID);
					count++;
					// global timeout for all sms
					if (count >= 10) {
						ordersToUpdate.remove(orderID);
					} else {
						ordersToUpdate.put(orderID, count);
					}

					// Failed and no-credit results are written as FAILED, and sent or delivered
					// ones as SENT. The in-memory copy keeps the raw value, so a "3" stays "3" in
					// memory while the database gets "2"; getGroupView treats the two alike.
					if (statuses.get(orderID).equals(FAILED)
							|| statuses.get(orderID).equals(NO_CREDIT)) {
						status = FAILED;
						ordersToUpdate.remove(orderID);
						if (statuses.get(orderID).equals(NO_CREDIT)) {
							noCredit = true;
						}
					} else if (statuses.get(orderID).equals(SENT)
							|| statuses.get(orderID).equals(SENT2)) {
						status = SENT;
						ordersToUpdate.remove(orderID);
						// The balance is refreshed once for each order that reaches a sent state.
						KekuApplication.getKeku().getBalanceManager().updateBalance(); 
					} else {
						if (count >= 10) {
							status = FAILED;
							// overide old status to failed
							statuses.put(orderID, FAILED);
						} else {
							status = PENDING_START;
						}
					}

					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String dateNow = df.format(Calendar.getInstance().getTime());

					// Every returned order gets a status row update, pending ones included,
					// stamped with the poll time.
					cdb.updateMessageStatus(orderID, status, dateNow);

					// update local copy
					messageOrders.get(orderID).put("status",
							statuses.get(orderID));
				}
				cdb.close();
				
				// A final copy is needed for the runnable below.
				final boolean showAddCreditDialog = noCredit;

				// The redraw goes to whichever adapter the list holds when it runs, and the credit
				// dialog is shown only if it is not already showing.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// redraw
						if (showAddCreditDialog && !addCreditDialog.isShowing()) {
							addCreditDialog.show();
						}
						((ExpandableListAdapter) messageListView
								.getExpandableListAdapter())
								.notifyDataSetChanged();
					}
				});
			}
		}
	}// end expandable list adapter
}
