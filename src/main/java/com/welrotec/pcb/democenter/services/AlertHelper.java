/*
 * Shows a modal yes/no, yes/no-with-checkbox or info dialog from a blocking static call and
 * returns the user's choice. Callers set the message and labels through the static setters, then
 * call display or one of its three wrappers. display stores the context and type in static fields,
 * starts this activity in a new task and waits on the context's monitor. onCreate builds the
 * dialog from that static state. The button, cancel and checkbox listeners write the static answer
 * and checked fields and notify the same monitor, which releases the waiting caller, and
 * dismissing the dialog finishes the activity.
 */
package com.welrotec.pcb.democenter.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welrotec.pcb.democenter.R;

public class AlertHelper extends Activity implements DialogInterface.OnDismissListener {

	public static final int TYPE_CHOICE = 0;
	public static final int TYPE_INFO = 1;
	public static final int TYPE_CHOICE_CHECKBOX = 2;
	/**
	 * All dialog state is static so the activity instance started by display can read what the
	 * caller set; a second display call before the first returns overwrites context, type and
	 * answer.
	 */
	private static int type = 0;
	private static Context context = null;
	private static boolean answer = false;
	private static boolean checked = false;
	private static String message;
	private static String checkBoxLabel = "Boooo";
	private static String yesLabel;
	private static String noLabel;
	/**
	 * Yes stores true and wakes the thread blocked in display; it locks the same object display
	 * waits on, so notifyAll reaches that waiter.
	 */
	private DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			synchronized (context) {
				answer = true;
				context.notifyAll();
			}
		}
	};
	private DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			synchronized (context) {
				answer = false;
				context.notifyAll();
			}
		}
	};
	/**
	 * Records each toggle so the caller can read the final state through isLastCheckboxOn after
	 * display returns.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			synchronized (context) {
				checked = isChecked;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AlertDialog dialog;
		LayoutInflater inflater = getLayoutInflater();
		View checkboxLayout = inflater.inflate(R.layout.dialog_checkbox, null);
		TextView tv = (TextView) checkboxLayout.findViewById(R.id.message);
		tv.setText(message);

		// TYPE_INFO and any unknown type take the default branch: one positive button and no
		// title, so the answer is true from the button or false from Back.
		switch (type) {
		case TYPE_CHOICE_CHECKBOX:
			CheckBox cb = (CheckBox) checkboxLayout.findViewById(R.id.dialogCheckBox);
			cb.setText(checkBoxLabel);
			cb.setSelected(false);
			// Clears the stored state so a tick from an earlier dialog cannot carry into this
			// answer.
			checked = false;
			cb.setVisibility(View.VISIBLE);
			cb.setOnCheckedChangeListener(checkListener);
			// falls through: the checkbox dialog also gets both buttons
		case TYPE_CHOICE:
			// Outside touches cannot close the dialog; Back cancels it, which answers No.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setView(checkboxLayout)
					.setPositiveButton(yesLabel, yesListener)
					.setNegativeButton(noLabel, noListener).create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		default:
			dialog = new AlertDialog.Builder(this)
					.setView(checkboxLayout)
					.setPositiveButton(yesLabel, yesListener).create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		}
		dialog.setOnDismissListener(this);
		// Back cancels the dialog; routing that through noListener wakes the waiting caller with
		// false instead of leaving it blocked.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				noListener.onClick(d, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		dialog.show();
		super.onCreate(savedInstanceState);
	}

	public static void setMessage(String msg) {
		message = msg;
	}

	public static void setPositiveButtonLabel(String label) {
		yesLabel = label;
	}

	public static void setNegativeButtonLabel(String label) {
		noLabel = label;
	}

	public static void setCheckboxLabel(String label) {
		checkBoxLabel = label;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static boolean getAnswer() {
		return answer;
	}

	public static boolean isLastCheckboxOn() {
		return checked;
	}

	public static boolean displayChoiceAndCheckbox(Context ctx) {
		return display(ctx, TYPE_CHOICE_CHECKBOX);
	}

	public static boolean displayChoice(Context ctx) {
		return display(ctx, TYPE_CHOICE);
	}

	public static boolean displayInfo(Context ctx) {
		return display(ctx, TYPE_INFO);
	}

	/**
	 * Starts the dialog activity and blocks until a dialog listener notifies the context.
	 */
	public static boolean display(Context ctx, int dialogType) {
		// Must be called off the main thread: it waits until a listener of the dialog built in
		// onCreate notifies, and onCreate and those listeners run on the main thread, so waiting
		// there would never end.
		context = ctx;
		type = dialogType;
		Intent i = new Intent(ctx, AlertHelper.class);
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity,
		// such as a service.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		ctx.startActivity(i);
		synchronized (ctx) {
			try {
				// Ends after yes, no or Back, or on interrupt; in every case the value returned is
				// whatever answer currently holds.
				ctx.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return answer;
		}
	}
	
}
