/*
 * Robolectric tests for the camera screen and for the permission path into it, driven through a
 * Camera shadow. CameraDevice records the last opened camera, the size its preview started with
 * and the JPEG callback from takePicture. It can also refuse a second open, or a preview-size
 * change during a preview, as a device would. setUp registers one back camera and fills the shared
 * parameters object with the picture, preview, focus and flash lists the app chooses from. Tests
 * open the screen with startCamera, which also delivers the preview surface, and use capture to
 * play focus and shutter, checking each step in the status bar or in mParams.
 */
package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/** The camera screen, with the test playing the camera device and the preview's surface. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.CameraDevice.class)
public class CameraTest extends StandInTest {
    /** Robolectric's camera, but takePicture waits for the test to hand the picture over. */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        /**
         * Set by takePicture and null until then; capture calls it to deliver the JPEG, and setUp
         * clears it so a callback from an earlier test is never reused.
         */
        static Camera.PictureCallback sJpeg;
        /** The camera that the app opened last. */
        static Camera sOpened;
        /** When set, a camera opens only once until it is released, as on a device. */
        static boolean sExclusive;
        /** The preview size that the running preview started with. */
        static String sPreviewSize;
        /**
         * The Camera object this shadow belongs to, read for its current parameters when a preview
         * starts.
         */
        @RealObject Camera mReal;

        @Implementation
        protected static Camera open(int id) {
            // Only the last opened camera is checked, whatever its id; with sExclusive off, every
            // open succeeds as in the plain shadow.
            if (sExclusive && sOpened != null && !Shadow.<ShadowCamera>extract(sOpened).isReleased()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Delegates to the shadow's own open and remembers the result, so tests reach the
            // app's camera without going through the activity.
            return sOpened = ShadowCamera.open(id);
        }

        @Implementation
        protected void startPreview() {
            super.startPreview();
            // Remembered so that setParameters can tell a size change apart from setting the same
            // size again.
            sPreviewSize = mReal.getParameters().get("preview-size");
        }

        /** A device refuses a new preview size while its preview runs. */
        @Implementation
        protected void setParameters(Camera.Parameters params) {
            // Example: after a preview starts at 1280x960, setting 1920x1080 throws until the
            // preview stops, while setting 1280x960 again passes. This forces the app to stop the
            // preview before it resizes it.
            if (isPreviewing() && !params.get("preview-size").equals(sPreviewSize)) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(params);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Neither shutter nor raw is called and nothing is delivered here, so the app waits in
            // its capture state until the test invokes sJpeg.
            sJpeg = jpeg;
        }
    }

    private CameraActivity mActivity;
    /**
     * The device's parameters for camera 0. Values the app sets can be read back here, and changes
     * a test makes reach the next camera the app opens.
     */
    private Camera.Parameters mParams;

    /** A back camera whose sensor lies a quarter turn from the portrait screen, as in most phones. */
    @Before
    public void setUp() {
        // Static fields keep their values from the previous test, so the last camera, its callback
        // and the exclusive mode are reset here.
        CameraDevice.sJpeg = null;
        CameraDevice.sOpened = null;
        CameraDevice.sExclusive = false;
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera camera = Camera.open(0);
        mParams = camera.getParameters(); // the device keeps this one object for camera 0
        // Each list holds comma-separated WxH entries or mode names; the app picks from these, and
        // tests assert which one it chose.
        mParams.set("picture-size-values", "2592x1944,1280x960,640x480");
        mParams.set("preview-size-values", "1920x1080,1280x960,640x480");
        mParams.set("focus-mode-values", "continuous-picture,auto");
        mParams.set("flash-mode-values", "off,torch");
        // Released so that this setup camera does not count as open when a test turns on
        // sExclusive.
        camera.release();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The 90-degree sensor turn is what the capture, rotation and display-orientation checks
        // assume.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Opens the camera screen and hands it the preview's surface, as the TextureView would. */
    private ActivityController<CameraActivity> startCamera() {
        // setup drives the activity through create, start, resume and visible.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        showPreview(controller.get());
        return controller;
    }

    private void showPreview(CameraActivity activity) {
        mActivity = activity;
        TextureView texture = mActivity.findViewById(R.id.texture_view);
        // The TextureView gets no real surface here, so its listener is called directly with a
        // detached SurfaceTexture and the view's laid-out size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false),
                texture.getWidth(), texture.getHeight());
        ShadowLooper.idleMainLooper();
    }

    private String status() {
        return ((TextView) mActivity.findViewById(R.id.statusbar)).getText().toString();
    }

    /** Taps the camera button; the device focuses and takes the printed page as its sensor lies. */
    private void capture() {
        mActivity.findViewById(R.id.camera_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.photo_status_focusing), status());
        // Reporting a successful focus lets the app go on to takePicture, which stores the JPEG
        // callback used below.
        shadowOf(CameraDevice.sOpened).invokeAutoFocusCallback(true, CameraDevice.sOpened);
        Bitmap page = BitmapFactory.decodeStream(getClass().getResourceAsStream("printed_problem.jpg"));
        // The photo must have the picture size the app chose, so the page is fitted to it.
        Camera.Size size = mParams.getPictureSize(); // the picture size that the app chose
        Matrix sensor = new Matrix();
        sensor.postRotate(-90);
        // Turning by -90 swaps width and height, so x is scaled by the picture width over the page
        // height. Example: a 600x800 page becomes 800x600 after the turn, and for 1280x960 both
        // scale factors are 1.6.
        sensor.postScale(size.width / (float) page.getHeight(), size.height / (float) page.getWidth());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), sensor, true)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Delivers the bytes on the test thread, as the device's JPEG callback would; the looper
        // run that follows lets the app enter edit mode.
        CameraDevice.sJpeg.onPictureTaken(jpeg.toByteArray(), CameraDevice.sOpened);
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.photo_status_edit_photo), status());
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void captureEditAndSendShowsFormulasForThePhotographedProblem() throws Exception {
        startCamera();
        // The narrowest picture that spans MIN_FULLSCREEN_AREA_WIDTH across the portrait screen:
        // its 960 pixels run across, as the sensor lies a quarter turn.
        assertEquals("1280x960", mParams.get("picture-size"));
        capture();
        // The page's last line lies below the default selection: drag its bottom corner down, in
        // one move that leaves the corner's grab radius.
        TextureOverlayView area = mActivity.findViewById(R.id.photo_area);
        Rect selection = area.getSelection();
        touch(area, MotionEvent.ACTION_DOWN, selection.right, selection.bottom);
        // A single move straight to the view's bottom edge, so the drag leaves the corner's grab
        // radius at once.
        touch(area, MotionEvent.ACTION_MOVE, selection.right, area.getHeight());
        touch(area, MotionEvent.ACTION_UP, selection.right, area.getHeight());
        assertTrue(area.getSelection().bottom > selection.bottom);

        // With an edited photo on screen, the same button sends the crop instead of taking a
        // picture.
        mActivity.findViewById(R.id.camera_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.photo_status_send_to_server), status());
        String waiting = mActivity.getString(R.string.photo_status_wait_for_photo);
        // The status goes back to waiting for a photo once the reply has been handled, so the test
        // polls for it rather than idling once.
        TestSupport.waitFor(() -> status().equals(waiting));
        // Rendering the window lays out and draws the result widgets, so their visibility and text
        // can be checked.
        TestSupport.render(mActivity.getWindow().getDecorView());
        WidgetFormulas formulas = mActivity.findViewById(R.id.formula_widget);
        assertEquals(View.VISIBLE, formulas.getVisibility());
        // The formula text doubles as the failure message, to show what came back instead.
        assertTrue(formulas.mMathView.getText(), formulas.mMathView.getText().contains("F=ma"));
        // The sought force needs the values from every line, the dragged-in one included.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.fast_solution_widget).getVisibility());
    }

    @Test
    public void backFromEditReturnsToPreview() {
        startCamera();
        capture();
        // The first back leaves edit mode for the preview and keeps the screen open; only a second
        // back finishes it.
        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.photo_status_wait_for_photo), status());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    private int flashIcon() {
        ImageButton flash = mActivity.findViewById(R.id.toolbar_switch_flash);
        // The shadow keeps the resource id each drawable was inflated from, which tells the two
        // icons apart.
        return shadowOf(flash.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flashButtonSwitchesTheFlashAndItsIcon() {
        startCamera();
        mActivity.findViewById(R.id.toolbar_switch_flash).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, mParams.getFlashMode());
        // While the torch is on, the button shows the flash-off icon; after switching off, it
        // shows the flash-on icon again.
        assertEquals(R.drawable.ic_menu_flash_off_white, flashIcon());
        mActivity.findViewById(R.id.toolbar_switch_flash).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, mParams.getFlashMode());
        assertEquals(R.drawable.ic_menu_flash_on_white, flashIcon());
        assertNull(ShadowToast.getTextOfLatestToast());

        // With torch no longer in the supported list, a freshly opened screen must refuse the
        // switch with a toast and keep its icon.
        mParams.set("flash-mode-values", "off");
        startCamera();
        mActivity.findViewById(R.id.toolbar_switch_flash).performClick();
        assertEquals(mActivity.getString(R.string.no_flashlight_message), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_menu_flash_on_white, flashIcon());
    }

    @Test
    public void textButtonOpensTextInput() {
        startCamera();
        mActivity.findViewById(R.id.toolbar_to_text).performClick();
        // getNextStartedActivity takes the started intent off Robolectric's queue.
        assertEquals(TextInputActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoButtonAsksForTheCameraPermission() {
        TextInputActivity text = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        text.findViewById(R.id.toolbar_to_photo).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(text).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(text).clearNextStartedActivities(); // the system's permission dialog
        // A denial shows the permission error and starts no screen.
        text.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(text.getString(R.string.error_camera_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(text).getNextStartedActivity());

        // The permission is also granted in the shadow, so any later permission check by the
        // activity sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        text.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CameraActivity.class.getName(),
                shadowOf(text).getNextStartedActivity().getComponent().getClassName());

        // Only a front camera remains, so the photo button refuses with a message and starts no
        // screen, even though the permission is granted.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        text.findViewById(R.id.toolbar_to_photo).performClick();
        assertEquals(text.getString(R.string.no_possible_camera_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(text).getNextStartedActivity());
    }

    @Test
    public void leavingAndComingBackKeepsTheCameraThroughARotation() {
        // With exclusive opens, a camera the app keeps across stop or recreate makes the next open
        // throw, so a leaked camera fails the test.
        CameraDevice.sExclusive = true;
        ActivityController<CameraActivity> controller = startCamera();
        controller.pause().stop();
        assertTrue(shadowOf(CameraDevice.sOpened).isReleased());
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // Coming back must reopen the camera and start the preview again.
        assertTrue(shadowOf(CameraDevice.sOpened).isPreviewing());
        // recreate builds a new activity, as a rotation would; it gets its own surface and must
        // still open the camera and take a picture.
        showPreview(controller.recreate().get());
        capture();
    }

    @Test
    public void rotationRestartsThePreviewWithItsNewSize() throws Exception {
        // Portrait takes the 4:3 picture, landscape the 16:9 one; each has its own preview size.
        mParams.set("picture-size-values", "2592x1944,2560x1440,1280x960");
        mParams.set("preview-size-values", "1920x1080,1280x960");
        startCamera();
        assertEquals("1280x960", mParams.get("preview-size"));
        // The display is turned first, then the private orientation listener is called directly,
        // since no sensor runs in the test.
        shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Field listener = CameraActivity.class.getDeclaredField("orientationListener");
        listener.setAccessible(true);
        ((OrientationEventListener) listener.get(mActivity)).onOrientationChanged(90);
        // The shadow's setParameters refuses a size change while previewing, so this new size
        // shows the app stopped and restarted the preview.
        assertEquals("1920x1080", CameraDevice.sPreviewSize);
        // For a back sensor at 90 on a display turned 90, the two turns cancel and the expected
        // display orientation is 0.
        assertEquals(0, shadowOf(CameraDevice.sOpened).getDisplayOrientation());
    }

    /** A photo turned by the sensor, with a selection off the middle: the crop holds only it. */
    @Test
    public void preparedPictureHoldsTheSelectionWhateverTheSensorTurn() throws Exception {
        // Raw 400x300 photos, blue in the half that stands on the left once the photo is turned.
        assertEquals(Color.BLUE, preparedCentre(90, new Rect(0, 150, 400, 300)));
        // At 180 the photo keeps its 400x300 shape, and its right half, x 200 to 400, ends up on
        // the left.
        assertEquals(Color.BLUE, preparedCentre(180, new Rect(200, 0, 400, 300)));
    }

    /**
     * Builds a red JPEG with a blue rectangle, crops it as the screen would, and reports the
     * colour at the centre of the crop.
     */
    private static int preparedCentre(int rotation, Rect blue) throws Exception {
        Bitmap raw = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        raw.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(raw).drawRect(blue, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        raw.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // A quarter turn swaps the sides, so the upright photo is 300x400 for 90 and stays 400x300
        // for 180.
        int upright_w = rotation == 90 ? 300 : 400;
        int upright_h = rotation == 90 ? 400 : 300;
        // The screen shows the turned photo one to one; the selection is its left half.
        PreparePicture prepare = new PreparePicture(upright_w, upright_h,
                new Area(new Rect(0, 0, upright_w / 2, upright_h)), rotation, new StateFragment());
        // doInBackground is called directly, so the crop runs synchronously on the test thread.
        byte[] out = prepare.doInBackground(jpeg.toByteArray()).toByteArray();
        Bitmap crop = BitmapFactory.decodeByteArray(out, 0, out.length);
        int pixel = crop.getPixel(crop.getWidth() / 2, crop.getHeight() / 2);
        // JPEG shifts colours slightly, so a channel above 128 decides the result; a pixel that is
        // neither red nor blue is returned unchanged and fails the comparison.
        return Color.red(pixel) > 128 ? Color.RED : Color.blue(pixel) > 128 ? Color.BLUE : pixel;
    }
}
