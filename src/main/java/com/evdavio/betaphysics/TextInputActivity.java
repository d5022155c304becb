/*
 * Lets the user type or dictate a physics problem and sends the text to a solving server in the
 * background, then renders the reply through a WidgetManager. A TextWatcher on the edit field
 * records the time of every change and marks text for sending when new content ends in a space or
 * newline. A one-second repeating timer decides when to send: after two seconds without typing,
 * or, for marked text, no sooner than eight seconds after the last send. sendText sets
 * mQueryProcessing, which blocks the timer until onPostExecute renders the reply and clears it.
 * mLastProcessedText holds the last text sent, so identical text is not sent again.
 */
package com.evdavio.betaphysics;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bubalex88.dialog.dlg;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TextInputActivity extends MainActivity {
	/**
	 * Period of the timer loop; mTimerTask reschedules itself with this delay.
	 */
	private static final long ACTIVITY_CHECKER_TIMER = 1_000L;
	/**
	 * Throttle for sends the TextWatcher marks; sends triggered by inactivity skip it.
	 */
	private static final long MIN_MILLISECONDS_BETWEEN_SENDINGS = 8_000L;
	/**
	 * Typing pause after which the timer sends the current text with need_fast_solving "true".
	 */
	private static final long MILLISECONDS_WITHOUT_ACTIVITY_TO_SEND = 2_000L;
	private static final int RequestCameraPermissionID = 1001;
	private Handler mTimerHandler;
	private Date mLastTextChangeDate;
	private Date mLastSendDate;
	/**
	 * True from sendText until onPostExecute, or until the send fails to start; while it is set
	 * the timer sends nothing.
	 */
	private boolean mQueryProcessing;
	/**
	 * Set by the TextWatcher together with mUserText and cleared by the timer when it sends that
	 * text.
	 */
	private boolean mIsNeedToSend;
	private String mUserText;
	/**
	 * Trimmed text of the last send; null makes any non-blank text count as new, which is why
	 * clearing the field and switching language reset it.
	 */
	private String mLastProcessedText;
	private EditText mEditText;
	private ImageButton mEditTextClearButton;
	private ImageButton mVoiceInputButton;
	private TextView mStatusBar;
	private WidgetManager mWidgetManager;
	/**
	 * Length after the previous edit, so afterTextChanged can tell deletions from insertions.
	 */
	private Integer mPreviousTextLength = 0;
	/**
	 * Counts edits ending in a space; reset to 0 when the field goes blank unless saved formulas
	 * are showing.
	 */
	private int mNumberOfEnteredSpaces = 0;
	private int mNumberOfSendings = 0;
	private boolean mSavedFormulasShowed = false;
	/**
	 * True when the last send came from a typing pause or from voice input; only those replies can
	 * trigger the nonsense showcase.
	 */
	private boolean mLastSendingWithoutActivity = false;
	private BackgroundSendText mSendTask;
	private ShowcaseView mShowcaseView;
	private View.OnClickListener mShowcaseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mShowcaseView.hide();
		}
	};

	private final int REQ_CODE_SPEECH_INPUT = 10230;

	/**
	 * Returns true only when the text ends in a space or newline and its trimmed form differs from
	 * the last send, e.g. "F = ma " against null gives true. While exactly one space has been
	 * counted it returns false, so the first space typed after the field was emptied does not mark
	 * the text.
	 */
	private boolean isNeedForSend(String text) {
		if (text.isEmpty()) {
			return false;
		}
		if (mNumberOfEnteredSpaces == 1) {
			return false;
		}
		char last = text.charAt(text.length() - 1);
		// Strips trailing whitespace, so "v t  " and "v t" compare as the same text.
		String trimmedText = text.replaceAll("\\s+$", "");
		return (last == ' ' || last == '\n') && !trimmedText.equals(mLastProcessedText);
	}

	private void renderHintWidget(AlgoResult res) {
		// STATUS_OK means the reply parsed as a result. Any other status only shows an error.
		if (res.getStatus() == AlgoResult.Status.STATUS_OK) {
			// If the field was blanked while the request was in flight, the reply is dropped so a
			// cleared screen does not fill with stale widgets.
			if (mEditText != null && mEditText.getText().toString().replaceAll("\\s+$", "").isEmpty()) {
				return;
			}
			mSavedFormulasShowed = false;
			mStatusBar.setText("");
			mWidgetManager.update(res);
			// The nonsense showcase appears at most once, because the application flag is set
			// before it is shown.
			if (res.isNonsense() && mLastSendingWithoutActivity
					&& !BetaphysicsApplication.get().isTextNonsenseShowcaseShown()) {
				BetaphysicsApplication.get().setTextNonsenseShowcaseShown();
				startShowcase();
			}
		} else {
			mStatusBar.setText(R.string.text_status_error);
		}
	}

	/**
	 * Async task that actually sends the request.
	 */
	private class BackgroundSendText extends AsyncServerConnection {
		BackgroundSendText(String serverURL) {
			super(serverURL);
		}

		@Override
		protected void onSuccess(final String blob) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			BLog.event("mode", "action", "type", "start_sending_text");
		}

		@Override
		protected void onPostExecute(ServerResult serverResult) {
			super.onPostExecute(serverResult);
			// Status 0 stores the reply and bumps the solution count only if the previous result's
			// solution was viewed; for any status the reply is still wrapped in AlgoResult and
			// rendered.
			if (serverResult.getStatus() == 0) {
				BetaphysicsApplication.get().storeLastReply(serverResult.getReply());
				if (BetaphysicsApplication.get().isLastAlgoResultSolutionViewed()) {
					BetaphysicsApplication.get().incrementNumberOfSolutions();
					BetaphysicsApplication.get().setLastAlgoResultSolutionViewed(false);
				}
				BLog.event("mode", "action", "type", "get_text_result");
			}
			renderHintWidget(new AlgoResult(serverResult.getReply()));
			// Cleared only after rendering, so the timer cannot start another send while this
			// reply is still being applied.
			mQueryProcessing = false;
		}
	}

	/**
	 * need_fast_solving is passed as the string "true" or "false". The parameters go to the task
	 * as alternating name and value strings.
	 */
	private void sendText(String text, String need_fast_solving) {
		mQueryProcessing = true;
		try {
			mSendTask = new BackgroundSendText("https://solver.example/physics/_sserverid.php");
			final Locale locale = getResources().getConfiguration().locale;
			mSendTask.execute(
					"device", BetaphysicsApplication.get().getDeviceModel(),
					"mode", "text",
					"problem_text", text,
					"country", locale.getCountry(),
					"ui_lang", locale.getLanguage(),
					"text_lang", BetaphysicsApplication.get().getLang(),
					"need_fast_solving", need_fast_solving
			);

			++mNumberOfSendings;
			// Resetting both dates restarts the two-second pause and the eight-second throttle
			// from this send.
			mLastTextChangeDate = new Date();
			mLastSendDate = new Date();
			mStatusBar.setText(R.string.text_status_processing);
		} catch (Exception e) {
			BLog.exception(e);
			mStatusBar.setText(R.string.text_status_error);
			// Clearing the flag keeps a failed start from blocking the timer forever.
			mQueryProcessing = false;
		}
	}

	/**
	 * Every path, including the early returns and any exception, reaches the finally block, so the
	 * loop keeps running once a second until stopTimerTask removes it.
	 */
	private Runnable mTimerTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (mQueryProcessing) {
					return;
				}
				// Milliseconds since the last edit; for example, an edit at t=0 and a timer tick
				// at t=3000 give 3000, which is above 2000, so the text is sent.
				long textNoActivityDuration = new Date().getTime() - mLastTextChangeDate.getTime();
				String userText = mEditText.getText().toString().replaceAll("\\s+$", "");
				if (!userText.isEmpty()
						&& !userText.equals(mLastProcessedText)
						&& !mQueryProcessing
						&& textNoActivityDuration > MILLISECONDS_WITHOUT_ACTIVITY_TO_SEND) {
					mWidgetManager.setOutdated();
					mLastSendingWithoutActivity = true;
					sendText(userText, "true");
					mLastProcessedText = userText;
					return;
				}
				// Within eight seconds of any send the marked text waits for a later tick and is
				// not dropped, because mIsNeedToSend stays set.
				if (mLastSendDate != null && new Date().getTime() - mLastSendDate.getTime() <= MIN_MILLISECONDS_BETWEEN_SENDINGS) {
					return;
				}
				if (mIsNeedToSend && !mUserText.equals(mLastProcessedText)) {
					mIsNeedToSend = false;
					mWidgetManager.setOutdated();
					mLastSendingWithoutActivity = false;
					// Turns on fast solving for every send whose number, counting this one, is a
					// multiple of NEED_FAST_SOLUTION_EACH_N_SENDING; e.g. after 2 sends with a
					// divisor of 3, (2+1)%3 is 0, so "true".
					boolean need_fast_solution =
							((mNumberOfSendings + 1) % BetaphysicsApplication.NEED_FAST_SOLUTION_EACH_N_SENDING == 0);
					sendText(mUserText, Boolean.toString(need_fast_solution));
					mLastProcessedText = mUserText;
				}


			} finally {
				mTimerHandler.postDelayed(mTimerTask, ACTIVITY_CHECKER_TIMER);
			}
		}
	};

	private void startTimerTask() {
		// The first run happens right away on the calling thread, and later runs are posted
		// through mTimerHandler.
		mTimerTask.run();
	}

	private void stopTimerTask() {
		// Removes any pending run; onDestroy calls it so the loop stops with the activity.
		mTimerHandler.removeCallbacks(mTimerTask);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_text_input);

		initCommonUI();
		onCreateTextFragment();

		dlg.Show(this);

		// Must follow onCreateTextFragment, which creates mWidgetManager.
		mWidgetManager.clear();
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only when closeDrawer returns false.
		if (!closeDrawer()) {
			super.onBackPressed();
		}
	}

	/**
	 * If CAMERA is not yet granted, the request's answer arrives in onRequestPermissionsResult,
	 * which opens the camera only on a grant.
	 */
	private void checkCameraPermissions() {
		int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.CAMERA);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.CAMERA},
					RequestCameraPermissionID);
		} else {
			goToPhoto();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == RequestCameraPermissionID) {
			// An empty grantResults array is treated as a denial.
			if (grantResults.length == 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, R.string.error_camera_permission, Toast.LENGTH_SHORT).show();
			} else {
				goToPhoto();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void goToPhoto() {
		startActivity(new Intent(this, CameraActivity.class));
	}

	@Override
	protected void switchLang() {
		super.switchLang();
		// Forgets the last send so the same text is sent again for the new language.
		mLastProcessedText = null;
	}

	/**
	 * Counts back-facing cameras through the Camera API; the photo button refuses to switch when
	 * this is 0.
	 */
	private int getNumberOfBackFacingCameras() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		int numberOfBackFacingCameras = 0;
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				numberOfBackFacingCameras++;
			}
		}
		return numberOfBackFacingCameras;
	}

	private void onCreateTextFragment() {
		mEditText = findViewById(R.id.taskText);
		mLastTextChangeDate = new Date();
		mStatusBar = findViewById(R.id.statusbar);
		mStatusBar.setText("");
		mQueryProcessing = false;
		mIsNeedToSend = false;

		// startTimerTask reads mTimerHandler and mLastTextChangeDate, so both must be set before
		// it runs.
		mTimerHandler = new Handler();
		startTimerTask();

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, deletions included, restarts the inactivity clock the timer
				// measures.
				mLastTextChangeDate = new Date();
				String userText = mEditText.getText().toString();
				String trimmedUserText = userText.replaceAll("\\s+$", "");

				// Shows the voice button only while the field is blank and the clear button only
				// while it holds text.
				if (mEditTextClearButton != null && mVoiceInputButton != null) {
					if (trimmedUserText.isEmpty() && mVoiceInputButton.getVisibility() != View.VISIBLE) {
						mEditTextClearButton.setVisibility(View.GONE);
						mVoiceInputButton.setVisibility(View.VISIBLE);
					} else if (!trimmedUserText.isEmpty() && mEditTextClearButton.getVisibility() != View.VISIBLE) {
						mEditTextClearButton.setVisibility(View.VISIBLE);
						mVoiceInputButton.setVisibility(View.GONE);
					}
				}

				if (trimmedUserText.isEmpty() && !mSavedFormulasShowed) {
					mWidgetManager.clear();
					mNumberOfEnteredSpaces = 0;
				}
				if (userText.length() > 0 && userText.charAt(userText.length() - 1) == ' ') {
					++mNumberOfEnteredSpaces;
				}
				// A shorter text means a deletion: the length is recorded and nothing is marked,
				// so backspacing never schedules a send, e.g. going from "abc " to "abc" returns
				// here.
				if (s.length() < mPreviousTextLength) {
					mPreviousTextLength = s.length();
					return;
				}
				mPreviousTextLength = s.length();
				if (trimmedUserText.isEmpty()) {
					return;
				}
				// Only marks the text; the timer does the actual send later, within the throttle.
				if (isNeedForSend(userText)) {
					mUserText = trimmedUserText;
					mIsNeedToSend = true;
				}
			}
		});

		mWidgetManager = new WidgetManager(true);
		mEditText.setSelected(false);

		mEditTextClearButton = findViewById(R.id.textClearButton);
		mEditTextClearButton.setVisibility(View.GONE);
		mEditTextClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BLog.event("mode", "action", "type", "clear_text");
				if (mEditText != null) {
					String inputText = mEditText.getText().toString();
					if (!inputText.isEmpty()) {
						mEditText.setText("");
						// Resetting it lets the same text be sent again if it is retyped.
						mLastProcessedText = null;
					}
				}
			}
		});

		mVoiceInputButton = findViewById(R.id.voiceInputButton);
		mVoiceInputButton.setVisibility(View.VISIBLE);
		mVoiceInputButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BLog.event("mode", "action", "type", "voice_input");
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// The speech language follows the app's text language through userLangToLocale.
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
						BetaphysicsApplication.userLangToLocale.get(BetaphysicsApplication.get().getLang()));
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
						getString(R.string.voice_input_title));
				try {
					startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
				} catch (ActivityNotFoundException a) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.voice_input_not_supported),
							Toast.LENGTH_SHORT).show();
					BLog.warning("Voice input not supported");
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.voice_input_not_supported),
							Toast.LENGTH_SHORT).show();
					BLog.exception(e);
				}
			}
		});

		ImageButton switchPhotoModeButton = findViewById(R.id.toolbar_to_photo);
		switchPhotoModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BLog.event("mode", "action", "type", "menu", "select", "to_photo");
				if (getNumberOfBackFacingCameras() == 0) {
					Toast.makeText(TextInputActivity.this, R.string.no_possible_camera_message,
							Toast.LENGTH_LONG).show();
					BLog.event("mode", "action", "type", "no_available_cameras");
				} else {
					checkCameraPermissions();
				}
			}
		});
	}

	/**
	 * Builds a showcase that blocks all touches until its button, wired to mShowcaseListener,
	 * hides it. The button is placed bottom-left with a margin of 12 dp; at density 2.0 that is 24
	 * px on each side.
	 */
	ShowcaseView buildShowcaseForTarget(Target target, String title, String msg, String button_text) {
		ShowcaseView.Builder showcaseBuilder = new ShowcaseView.Builder(this);
		ShowcaseView showcase = showcaseBuilder
				.setContentTitle(title)
				.setContentText(String.format("\n%1$s", msg))
				.withMaterialShowcase()
				.setTarget(target)
				.blockAllTouches()
				.setStyle(R.style.CustomShowcaseTheme)
				.replaceEndButton(R.layout.showcase_button)
				.setOnClickListener(mShowcaseListener)
				.build();
		RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		int margin = (int) (getResources().getDisplayMetrics().density * 12);
		newLayoutParams.setMargins(margin, margin, margin, margin);
		showcase.setButtonText(button_text);
		showcase.setButtonPosition(newLayoutParams);
		showcase.setShouldCentreText(true);
		return showcase;
	}

	void startShowcase() {
		// Hides any showcase already on screen, so only one is shown at a time.
		if (mShowcaseView != null) {
			mShowcaseView.hide();
		}
		BLog.event("mode", "action", "type", "text_nonsense_showcase");
		mShowcaseView = buildShowcaseForTarget(Target.NONE,
				getString(R.string.showcase_nonsense_text_title),
				getString(R.string.showcase_nonsense_text_text),
				getString(R.string.showcase_formulas_final_button_text));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Takes the first recognition result and sends it right away with fast solving.
		// mLastProcessedText is set before setText, so the edit that setText causes is not treated
		// as new by the watcher or the timer.
		if (requestCode == REQ_CODE_SPEECH_INPUT) {
			if ((resultCode == RESULT_OK) && (data != null)) {
				List<String> result = data.getStringArrayListExtra(
						RecognizerIntent.EXTRA_RESULTS);
				String detectedText = result.get(0);
				if (!detectedText.isEmpty()) {
					mLastProcessedText = detectedText;
					mLastSendingWithoutActivity = true;
					sendText(detectedText, "true");
					mEditText.setText(detectedText);
				}
			} else {
				BLog.warning("Voice not recognized. Result code: " + String.valueOf(resultCode));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an in-flight request and stops the timer, so neither touches the views after
		// destruction.
		if (mSendTask != null) {
			mSendTask.cancel(true);
		}
		stopTimerTask();
	}
}
