/*
 * Camera screen that shows a live preview, takes a photo, lets the user select an area and sends
 * it off, then shows a hint widget for the reply. A retained StateFragment keeps the mode, flash
 * state, reply, camera and a worker thread across configuration changes. This activity only
 * forwards taps, surface events and rotation changes to that fragment. The fragment's thread
 * reports back through an EventHandler on the main looper, attached in onResume and detached in
 * onPause. That handler updates the status text, button icon, photo area and widgets for each
 * event and mode.
 */
package com.evdavio.betaphysics;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class CameraActivity extends MainActivity implements TextureView.SurfaceTextureListener {

	/**
	 * These values also come back as msg.arg1 of the StateFragment.EVENT_MODE_CHANGE message.
	 */
	static final int MODE_PREVIEW  = 0;
	static final int MODE_EDIT     = 1;
	static final int MODE_WAITING  = 2;
	static final int MODE_FOCUSING = 3;
	static final int MODE_CAPTURE  = 4;

	private static final String TAG_STATE_FRAGMENT = "STATE_FRAGMENT";

	private TextView       mStatusBar;
	private TextureView    mTextureView;
	private TextureOverlayView mPhotoArea;
	private ImageButton    mCameraButton;
	private ImageButton    mFlashBtn;
	private ShowcaseView mShowcaseView;
	private WidgetManager mWidgetManager;

	private StateFragment mStateFragment;

	private OrientationEventListener orientationListener = null;
	/**
	 * -1 means unknown, so the next orientation callback always counts as a change.
	 */
	private int mCurrentRotation = -1; // Surface.ROTATION_0 ... Surface.ROTATION_270
	/**
	 * Rotation taken from the last EVENT_SCALE message, used to draw the captured photo in edit
	 * mode.
	 */
	private int mImageRotation;

	private void renderHintWidget(AlgoResult algoResult) {
		mWidgetManager.update(algoResult);
		// The shown flag is set before the showcase starts, so later nonsense results skip it
		// while that flag reads back as set.
		if (algoResult.isNonsense() && !BetaphysicsApplication.get().isCameraNonsenseShowcaseShown()) {
			BetaphysicsApplication.get().setCameraNonsenseShowcaseShown();
			startShowcase();
		}
	}

	private void goToText() {
		final Intent intent = new Intent(this, TextInputActivity.class);
		startActivity(intent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera);

		initCommonUI();

		mStatusBar = findViewById(R.id.statusbar);

		FragmentManager fm = getFragmentManager();
		// The retained fragment is looked up by tag first, so a recreated activity reuses the same
		// state and camera instead of adding a second fragment.
		mStateFragment = (StateFragment) fm.findFragmentByTag(TAG_STATE_FRAGMENT);
		if (mStateFragment == null) {
			mStateFragment = new StateFragment();
			fm.beginTransaction().add(mStateFragment, TAG_STATE_FRAGMENT).commit();
		}

		mTextureView = findViewById(R.id.texture_view);
		mTextureView.setSurfaceTextureListener(this);

		mCurrentRotation = getRotation();

		final Display display = getWindowManager().getDefaultDisplay();

		mPhotoArea = findViewById(R.id.photo_area);
		// The shorter display side is passed as the width, so the value is the same in either
		// orientation; 1080x1920 and 1920x1080 both give 1080.
		mPhotoArea.setScreenWidth(display.getWidth() < display.getHeight() ? display.getWidth() : display.getHeight());
		mPhotoArea.setScreenOrientation(getResources().getConfiguration().orientation);
		mCameraButton = findViewById(R.id.camera_button);

		int orientation = getResources().getConfiguration().orientation;

		// The camera button is used only in portrait. In landscape it is hidden, and taps arrive
		// only through onPhotoAreaClick.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mCameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BLog.event("mode", "action", "type", "camera_button_click", "current_mode", Integer.toString(mStateFragment.mMode));
					// A button tap while waiting is ignored, whereas a photo-area tap in that mode
					// restarts the preview through handleClick.
					if (mStateFragment.mMode != MODE_WAITING)
						handleClick();
				}
			});
		} else {
			mCameraButton.setVisibility(View.GONE);
		}

		orientationListener = new OrientationEventListener(this) {
			/**
			 * Called when the orientation of the device has changed.
			 *
			 * @param orientation The new orientation of the device.
			 */
			@Override
			public void onOrientationChanged(int orientation) {
				// The degree argument is ignored and only the display rotation is compared, so the
				// fragment hears only about a change of rotation step, not every degree.
				int rotation = getRotation();

				if (rotation != mCurrentRotation) {
					mCurrentRotation = rotation;
					BLog.event("mode", "action", "type", "rotation", "value", Integer.toString(mCurrentRotation));
					mStateFragment.updateRotation(rotation);
				}
			}
		};

		mWidgetManager = new WidgetManager(false);

		mFlashBtn = findViewById(R.id.toolbar_switch_flash);
		mFlashBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BLog.event("mode", "action", "type", "menu", "select", "switch_flash", "current", Boolean.toString(mStateFragment.mFlashOn));
				switchLed();
			}
		});

		ImageButton toText = findViewById(R.id.toolbar_to_text);
		toText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BLog.event("mode", "action", "type", "menu", "select", "to_text");
				goToText();
			}
		});
	}

	private int getRotation() {
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	private void setScale(Matrix matrix) {
		mTextureView.setTransform(matrix);
	}


	public void onPhotoAreaClick(View view) {
		BLog.event("mode", "action", "type", "photo_area_tap", "current_mode", Integer.toString(mStateFragment.mMode));
		handleClick();
	}

	/**
	 * Preview asks for a photo, edit sends the selected area for processing, and waiting returns
	 * to preview. Focusing and capture modes do nothing.
	 */
	private void handleClick() {
		if (mStateFragment.mMode == CameraActivity.MODE_PREVIEW) {
			mStateFragment.requestPhoto();
		} else
		if (mStateFragment.mMode == CameraActivity.MODE_EDIT) {
			mStateFragment.processingStart(mPhotoArea.getSelection());
		} else
		if (mStateFragment.mMode == CameraActivity.MODE_WAITING) {
			mStateFragment.previewStart(false);
		}
	}

	@Override
	public void onBackPressed() {
		BLog.event("mode", "action", "type", "back_pressed", "from", "camera", "current_state", Integer.toString(mStateFragment.mMode));
		// Back first closes an open drawer. In edit or waiting mode it returns to the preview
		// instead of leaving the screen.
		if (!closeDrawer()) {
			if (mStateFragment.mMode == MODE_EDIT || mStateFragment.mMode == MODE_WAITING) {
				mStateFragment.previewStart(false);
			} else {
				super.onBackPressed();
			}
		}
	}

	private void syncFlashIcon() {
		// The icon shows the action a tap will take: the flash-off icon while the flash is on, and
		// the reverse.
		if (mStateFragment.mFlashOn)
			mFlashBtn.setImageResource(R.drawable.ic_menu_flash_off_white);
		else
			mFlashBtn.setImageResource(R.drawable.ic_menu_flash_on_white);
	}

	private void switchLed() {
		// A false return means the flash could not be set. The icon is synced from mFlashOn in
		// both cases.
		if (!mStateFragment.setFlashState(!mStateFragment.mFlashOn)) {
			Toast.makeText(this, getString(R.string.no_flashlight_message), Toast.LENGTH_LONG).show();
		}
		syncFlashIcon();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forgetting the last rotation makes the first orientation callback after resume always
		// pass the current rotation to the fragment.
		mCurrentRotation = -1;
		// A new handler bound to the main looper receives the thread's events, so they are handled
		// on the UI thread. It is paired with detachUI in onPause.
		mStateFragment.mThread.attachUI(new EventHandler(Looper.getMainLooper()));
		invalidateLangIcon();
	}

	@Override
	public void onPause() {
		super.onPause();
		mStateFragment.mThread.detachUI();

		// On a configuration change, the fragment and camera are kept. Otherwise the camera is
		// freed, and onResume opens it again. Only a closing screen also releases and removes the
		// fragment, so the next onCreate builds a new one.
		if (!isChangingConfigurations()) {
			FragmentManager fm = getFragmentManager();
			mStateFragment.freeCamera();
			if (isFinishing()) {
				mStateFragment.release();
				fm.beginTransaction().remove(mStateFragment).commit();
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The camera is opened when the surface appears, then the surface is handed over with the
		// view's size and current rotation. The orientation listener runs only while a surface
		// exists.
		mStateFragment.newInitCamera();
		orientationListener.enable();
		BLog.event("mode", "debug", "surface", "available", "object", BLog.str(surface));
		mStateFragment.setCameraSurface(surface, mTextureView.getWidth(), mTextureView.getHeight(), getRotation());
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		orientationListener.disable();
		BLog.event("mode", "debug", "surface", "destroyed", "object", BLog.str(surface));
		mStateFragment.detachCamera();
		// Returning true tells the TextureView to release the SurfaceTexture itself after this
		// call.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		mStateFragment.setCameraSurface(surface, mTextureView.getWidth(), mTextureView.getHeight(), getRotation());
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Each new preview frame redraws the overlay so it stays in step with the image beneath
		// it.
		mPhotoArea.invalidate();
	}

	class EventHandler extends Handler {

		EventHandler(Looper looper) {
			super(looper);
		}

		void setStatus(int id) {
			mStatusBar.setText(id);
		}

		@Override
		public void handleMessage (Message msg) {
			switch (msg.what) {
				case StateFragment.EVENT_REPLY: { // math server reply received
					// Status 0 marks a usable reply, which is stored. The solution counter rises
					// only when the previous result's solution was marked viewed, and that mark is
					// then reset for the new result.
					AlgoResult algoResult = new AlgoResult(mStateFragment.mReply);
					if (algoResult.getStatus() == 0) {
						BetaphysicsApplication.get().storeLastReply(mStateFragment.mReply);
						if (BetaphysicsApplication.get().isLastAlgoResultSolutionViewed()) {
							BetaphysicsApplication.get().incrementNumberOfSolutions();
							BetaphysicsApplication.get().setLastAlgoResultSolutionViewed(false);
						}
						renderHintWidget(algoResult);
					} else {
						setStatus(R.string.photo_status_bad_recognition);
					}
					break;
				}
				case StateFragment.EVENT_MODE_CHANGE: { // mode changed, new mode in arg1
					int mode = msg.arg1;
					mPhotoArea.setMode(mode);
					switch (mode) {
						case MODE_PREVIEW:
							// A non-zero arg2 marks a return to preview after an error.
							if (msg.arg2 != 0) {
								setStatus(R.string.photo_status_error);
							} else {
								setStatus(R.string.photo_status_wait_for_photo);
							}
							// Clears the old photo so the overlay shows the live preview again.
							mPhotoArea.setPhoto(null, 0);
							mCameraButton.setImageResource(R.drawable.ic_camera_take_photo);
							break;
						case MODE_EDIT: {
							// obj holds the photo bytes. It is drawn with the rotation from the
							// last EVENT_SCALE message, which must arrive before this.
							byte[] data = (byte[]) msg.obj;
							mWidgetManager.setOutdated();
							mPhotoArea.setPhoto(data, mImageRotation);
							mCameraButton.setImageResource(R.drawable.ic_camera_process_photo);
							setStatus(R.string.photo_status_edit_photo);
							// In screenshot mode a fixed stored reply is shown as soon as the
							// photo is ready, without waiting for a server answer.
							if (BetaphysicsApplication.get().isScreenshotMode()) {
								renderHintWidget(new AlgoResult(BetaphysicsApplication.get().getScreenshotReplyString()));
							}
							break;
						}
						case MODE_WAITING:
							setStatus(R.string.photo_status_send_to_server);
							// A transparent image hides the button icon while the request is
							// pending.
							mCameraButton.setImageResource(android.R.color.transparent);
							break;
						case MODE_FOCUSING:
							setStatus(R.string.photo_status_focusing);
							break;
						case MODE_CAPTURE:
							setStatus(R.string.photo_status_prepare_photo);
							break;
					}
					break;
				}
				case StateFragment.EVENT_FLASH: // flash state changed
					if (mFlashBtn != null) {
						syncFlashIcon();
					}
					break;
				case StateFragment.EVENT_OUTDATED: // result outdated
					mWidgetManager.setOutdated();
					break;
				case StateFragment.EVENT_SCALE: // rotation ready
					// EVENT_SCALE carries the image rotation in arg1 and the preview transform
					// Matrix in obj.
					mImageRotation = msg.arg1;
					setScale((Matrix)msg.obj);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Refreshes the flash icon whenever the options menu is built, so it matches mFlashOn.
		syncFlashIcon();
		return super.onCreateOptionsMenu(menu);
	}

	ShowcaseView buildShowcaseForTarget(Target target, String title, String text, String buttonText) {
		ShowcaseView showcaseView = new ShowcaseView.Builder(this)
				.setContentTitle(title)
				.setContentText(String.format("\n%1$s", text))
				.withMaterialShowcase()
				.setTarget(target)
				.blockAllTouches()
				.setStyle(R.style.CustomShowcaseTheme)
				.replaceEndButton(R.layout.showcase_button)
				.setOnClickListener(mShowcaseListener)
				.build();

		// The showcase button sits at the bottom left with a 12 dp margin; at density 2.0 that is
		// 24 px on each side.
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		int margin = (int) (getResources().getDisplayMetrics().density * 12);
		lps.setMargins(margin, margin, margin, margin);

		showcaseView.setButtonText(buttonText);
		showcaseView.setButtonPosition(lps);
		showcaseView.setShouldCentreText(true);

		return showcaseView;
	}

	/**
	 * The showcase button only hides the current showcase.
	 */
	private View.OnClickListener mShowcaseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mShowcaseView.hide();
		}
	};

	void startShowcase() {

		// Any earlier showcase is hidden first so that two never stack.
		if (mShowcaseView != null)
			mShowcaseView.hide();
		BLog.event("mode", "action", "type", "camera_nonsense_showcase");
		// ViewTarget.NONE highlights no view, so only the title and text are shown.
		mShowcaseView = buildShowcaseForTarget(ViewTarget.NONE,
				getString(R.string.showcase_nonsense_camera_title),
				getString(R.string.showcase_nonsense_camera_text),
				getString(R.string.showcase_formulas_final_button_text));
	}
}
