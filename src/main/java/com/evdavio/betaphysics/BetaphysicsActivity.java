/*
 * Base screen for the app's activities. It logs pause and resume for every subclass and offers a
 * shared purchase dialog. showPurchaseDialog picks one of two dialogs by the number of free own
 * attempts left. Only the subscribe button of the first dialog stores the caller's completion and
 * opens the purchase screen for a result. onActivityResult runs that stored completion once, when
 * request 42 returns RESULT_OK, and then clears it.
 */
package com.evdavio.betaphysics;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

abstract class BetaphysicsActivity extends AppCompatActivity {
	interface Completion {
		public void run();
	}

	/**
	 * Set only between a subscribe tap and its purchase result. Null means there is nothing to
	 * run.
	 */
	private Completion mCompletion = null;

	/**
	 * Request code that tells onActivityResult a result came from the purchase screen opened by
	 * the subscribe button.
	 */
	private static final int REQUEST_PURCHASE = 42;

	static {
		// Runs once when the class loads, before any subclass inflates views, so vector drawables
		// from resources work on every screen built on this class.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	protected void showPurchaseDialog(final Completion completion) {
		final int count = BetaphysicsApplication.get().leftFreeOwnAttempts();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		BLog.event("mode", "action", "type", "purchase_dialog_show");
		builder.setTitle(R.string.purchase_dialog_title);
		// With free attempts left (say count = 3), the message embeds the own-trial text formatted
		// with 3. The negative button then runs the completion at once, with no purchase.
		if (count > 0) {
			builder.setMessage(String.format(getString(R.string.purchase_dialog_message),
					String.format(getString(R.string.purchase_dialog_own_trial_message), count)))
					.setPositiveButton(R.string.purchase_dialog_subscribe, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BLog.event("mode", "action", "type", "purchase_dialog", "select", "subscribe");
							Intent intent = new Intent(BetaphysicsActivity.this, PurchaseActivity.class);
							// Stored before the launch so onActivityResult can run it when the
							// purchase comes back with RESULT_OK.
							mCompletion = completion;
							startActivityForResult(intent, REQUEST_PURCHASE);
						}
					})
					.setNegativeButton(R.string.purchase_dialog_own_free, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BLog.event("mode", "action", "type", "purchase_dialog", "select", "own_free");
							completion.run();
						}
					});
		} else {
			// With no free attempts, the positive button opens the purchase screen without asking
			// for a result, so the completion never runs on this path. The server trial text is
			// added to the message only when TRIAL_AVAILABLE is set.
			builder.setMessage(String.format(getString(R.string.purchase_dialog_message),
					BetaphysicsApplication.TRIAL_AVAILABLE ? getString(R.string.purchase_dialog_server_trial_message) : ""))
					.setPositiveButton(R.string.purchase_dialog_positive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BLog.event("mode", "action", "type", "purchase_dialog", "select", "yes");
							Intent intent = new Intent(BetaphysicsActivity.this, PurchaseActivity.class);
							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.purchase_dialog_negative, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BLog.event("mode", "action", "type", "purchase_dialog", "select", "no");
						}
					});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PURCHASE) {
			if (resultCode == RESULT_OK) {
				// Skips results for which no completion was stored. The completion is cleared
				// after it runs, so a later result does not run it a second time.
				if (mCompletion != null) {
					mCompletion.run();
					mCompletion = null;
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		BLog.event("mode", "action", "type", "activity_pause", "name", getClass().getSimpleName());
		super.onPause();
	}

	@Override
	protected void onResume() {
		BLog.event("mode", "action", "type", "activity_resume", "name", getClass().getSimpleName());
		super.onResume();
	}

}
