/*
 * Shows a photo behind a resizable selection frame that the user adjusts by dragging its corners,
 * and getSelection reports that frame as a Rect in view pixels. The outer view holds the mode (0,
 * 1 or 2), the decoded photo and the touch state. The inner SelectionArea holds the frame geometry
 * and draws the frame, the hint icon and the dimmed surround, plus a scan line in mode 2 that an
 * ObjectAnimator drives. The SelectionArea is built only in onSizeChanged, from the first non-zero
 * size, so drawing, touch handling and getSelection all depend on that having happened. Corner
 * drags rewrite the frame's edges symmetrically and clamp them to margins and minimum sizes.
 */
package com.evdavio.betaphysics;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

class TextureOverlayView extends View implements View.OnTouchListener {
    /**
     * Scales the screen width into the corner hit radius; for a screen width of 1080 the radius is
     * about 100 px.
     */
    final static private float RADIUS_COEF = 0.09259259F;

    /**
     * Truncates the frame's float edges to ints; this needs mSelection, which exists only after
     * the first non-zero size.
     */
    public Rect getSelection() {
        return mSelection.getRect();
    }

    /**
     * Photo already rotated, cropped and scaled to the view by setPhoto, or null when none is set;
     * each setPhoto call recycles the previous one.
     */
    private Bitmap mPhotoBitmap = null;
    private SelectionArea mSelection = null;
    private int mScreenWidth = 1080;
    private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * True between a DOWN that landed near a corner and the following UP; MOVE events are ignored
     * while it is false.
     */
    private boolean mDragActive;
    /**
     * Corner constant captured on the DOWN; in mode 1 it decides which horizontal edge a drag may
     * move.
     */
    private int mDragCorner;
    /**
     * Created lazily by startAnimation and reused, so each later entry into mode 2 restarts the
     * same animator.
     */
    private ObjectAnimator animation = null;
    /**
     * Never changed in this class, so the photo is drawn with the identity transform at the view's
     * origin.
     */
    private Matrix mMatrix = new android.graphics.Matrix();
    // 0 - track, 1 - freeze (editable), 2 - processing photo
    private int mMode = 0;

    /**
     * Registers the view as its own touch listener, so touches reach onTouch before onTouchEvent.
     */
    public TextureOverlayView(final Context context, AttributeSet attr) {
        super(context, attr);
        setOnTouchListener(this);
    }

    /**
     * Used only when the SelectionArea is built, for stroke width, corner length and hit radius.
     */
    public void setScreenWidth(int screenWidth) {
        mScreenWidth = screenWidth;
    }

    /**
     * Selects portrait or landscape margins and minimum height; any value other than portrait
     * counts as landscape.
     */
    public void setScreenOrientation(int screenOrientation) {
        mScreenOrientation = screenOrientation;
    }

    /**
     * The mode is stored first because SelectionArea reads mMode directly for paints, hints and
     * drag rules, so it sees the new value on the redraw. Entering mode 0 also puts the frame back
     * to its default place and size; values other than 0, 1 and 2 are only stored and redrawn.
     */
    public void setMode(int mode) {
        mMode = mode;
        switch (mode) {
            case 1:
                stopAnimation();
                break;
            case 0:
                resetSelectionArea();
                stopAnimation();
                break;
            case 2:
                startAnimation();
                break;
        }
        invalidate();
    }

    private void startAnimation() {
        if (animation == null) {
            // Cycles the scan frame from 0 to 24 once per second and restarts forever; 24 matches
            // SelectionAreaAnimation's MAX_FRAMES, so the line sweeps the full height.
            animation = ObjectAnimator.ofInt(this, "AnimationScanOffset", 0, 24);
            animation.setDuration(1000);
            animation.setRepeatMode(ValueAnimator.RESTART);
            animation.setRepeatCount(ValueAnimator.INFINITE);
        }
        animation.start();
    }

    private void stopAnimation() {
        if (animation != null) {
            animation.cancel();
        }
    }

    /**
     * Does nothing before the first size change, when there is no frame yet; the constructor then
     * supplies the default geometry anyway.
     */
    private void resetSelectionArea() {
        if (mSelection != null) {
            mSelection.resetPosition();
        }
    }

    /**
     * There is no direct caller here; the animator from startAnimation names the property
     * AnimationScanOffset, which matches this setter. Each update redraws the view, and the setter
     * does nothing before the SelectionArea exists.
     */
    @SuppressWarnings("UnusedDeclaration")
    private void setAnimationScanOffset(int offset) {
        if (mSelection != null) {
            mSelection.setAnimationScanOffset(offset);
            invalidate();
        }
    }

    /**
     * Replaces the photo: the old bitmap is recycled first, and null data only clears it. The new
     * bitmap is rotated by photoOrientation and scaled so it covers the whole view, using the
     * larger of the two ratios. It is centre-cropped so that after rotation and scaling it matches
     * the view size.
     */
    public void setPhoto(final byte[] data, int photoOrientation) {
        if (mPhotoBitmap != null) {
            mPhotoBitmap.recycle();
            mPhotoBitmap = null;
        }
        if (data != null) {
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // In screenshot mode the camera data is replaced by a bundled drawable, which is
            // treated as already upright.
            if (BetaphysicsApplication.get().isScreenshotMode()) {
                photoBitmap = BitmapFactory.decodeResource(BetaphysicsApplication.get()
                                .getApplicationContext().getResources(),
                        BetaphysicsApplication.get().getScreenshotDrawableId()
                );
                photoOrientation = 0;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(photoOrientation);
            int w = photoBitmap.getWidth();
            int h = photoBitmap.getHeight();
            // For quarter turns the image's width and height trade places, so the fit is computed
            // on the rotated size.
            if (photoOrientation == 90 || photoOrientation == 270) {
                w = photoBitmap.getHeight();
                h = photoBitmap.getWidth();
            }
            float ws = ((float) getWidth()) / w;
            float hs = ((float) getHeight()) / h;

            // Example: a 4000x3000 source at 90 degrees in a 1080x1920 view gives w=3000, h=4000,
            // ws=0.36 and hs=0.48, so scale is 0.48 and the rotated image is 1440x1920 on screen.
            float scale = Math.max(ws, hs);
            // The overflow beyond the view is split between both sides and divided back by scale
            // into source pixels; in the example xOffset is (1440-1080)/2/0.48 = 375 and yOffset
            // is 0.
            int xOffset = (int) (((w * scale - getWidth()) / 2.0f) / scale);
            int yOffset = (int) (((h * scale - getHeight()) / 2.0f) / scale);
            // The offsets were found in rotated axes, but createBitmap crops the unrotated source,
            // so they swap. The example then crops y 375..2625 of the 4000x3000 source, giving
            // 4000x2250, which becomes 1080x1920 after the 90 degree turn and the 0.48 scale.
            if (photoOrientation == 90 || photoOrientation == 270) {
                int tmp = xOffset;
                xOffset = yOffset;
                yOffset = tmp;
            }
            matrix.postScale(scale, scale);
            // The crop is taken before the matrix is applied, and filtering is on for the scale.
            mPhotoBitmap = Bitmap.createBitmap(photoBitmap, xOffset, yOffset, photoBitmap.getWidth() - 2 * xOffset, photoBitmap.getHeight() - 2 * yOffset, matrix, true);
            photoBitmap.recycle();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The photo is drawn first, then the frame and its dimmed surround on top; mSelection must
        // already exist from onSizeChanged.
        if (mPhotoBitmap != null) {
            canvas.drawBitmap(mPhotoBitmap, mMatrix, null);
        }
        mSelection.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The area is built once, from the first non-zero size, so later size changes keep the old
        // geometry. setScreenWidth and setScreenOrientation only take effect if called before
        // this.
        if (mSelection == null && width != 0 && height != 0) {
            // Hit radius, stroke width and corner length come from the screen width set earlier,
            // while the frame geometry comes from the view size.
            mSelection = new SelectionArea(getWidth(), getHeight(), mScreenWidth * RADIUS_COEF,
                    mScreenWidth, mScreenOrientation,
                    getResources().getDrawable(R.drawable.ic_camera_take_photo),
                    getResources().getDrawable(R.drawable.ic_camera_process_photo)
            );
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first pointer is read, so extra fingers are ignored.
        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
        event.getPointerCoords(0, pointerCoords);
        int action = event.getAction();
        // The corner hit test runs on every event but only matters on DOWN; later MOVE events use
        // mDragCorner instead.
        int area = mSelection.getDragArea(pointerCoords);

        // A drag starts only on a DOWN within the radius of a corner and continues for every MOVE
        // while mDragActive is true.
        if ((action == MotionEvent.ACTION_MOVE && mDragActive)
                || (action == MotionEvent.ACTION_DOWN && area != Corner.NONE)) {

            // The corner grabbed on the down is kept for the whole drag.
            if (action == MotionEvent.ACTION_DOWN) mDragCorner = area;
            mDragActive = true;

            if (mMode == 0 || mMode == 1) {
                // only allow changing selection area in track and freeze modes
                mSelection.setNewLimit(pointerCoords, mDragCorner);
                invalidate();
            }

            // The event is consumed even in mode 2, where the frame is not changed, so a corner
            // drag there is swallowed without effect.
            return true;
        }

        // UP either ends a drag, recording the area change once, or for a plain tap returns true
        // only when the tap fell outside the frame, leaving taps inside unconsumed.
        if (action == MotionEvent.ACTION_UP) {
            // if we were draggin area
            if (mDragActive) {
                BLog.event("mode", "action", "type", "area_changed");
                mDragActive = false;
                return true;
            } else {
                // touched but not moved, just update interface
                invalidate();
                return mSelection.isOutside(pointerCoords);
            }

        }
        // A DOWN away from the corners and any other action are left unconsumed.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This releases the photo bitmap and stops the scan line when the view leaves the window.
        setPhoto(null, 0);
        stopAnimation();
    }

    /**
     * Int codes returned by getDragArea; NONE means no corner was within the hit radius. The other
     * four are checked in a fixed order, so when hit radii overlap the earlier corner wins.
     */
    class Corner {
        final static int NONE = 0;
        final static int TOP_LEFT = 1;
        final static int TOP_RIGHT = 2;
        final static int BOTTOM_RIGHT = 3;
        final static int BOTTOM_LEFT = 4;
    }

    /**
     * Owns the frame rectangle, the vertical centre its edges mirror around, the paints, the hint
     * icons and the scan-line animation. It reads the outer mMode on every draw and drag, so its
     * behavior follows setMode without being told.
     */
    class SelectionArea {
        /**
         * Scales the available width into stroke width and bracket length; for 1080 the stroke is
         * about 10 px, truncated to int, and the corner length is 54 px.
         */
        private final static float STROKE_COEF = 0.009259259F;

        private final static float CORNER_LENGTH_PERCENT = 0.05F;
        /**
         * Minimum frame height as a fraction of view height, chosen by orientation; the minimum
         * width is 0.2 of the view width in both orientations.
         */
        private final static float MINIMAL_AREA_LANDSCAPE_HEIGHT_PERCENT = 0.2F;
        private final static float MINIMAL_AREA_PORTRAIT_HEIGHT_PERCENT = 0.1F;
        private final static float MINIMAL_AREA_WIDTH_PERCENT = 0.2F;
        /**
         * Fractions of the view size kept free at the sides, top and bottom; the larger bottom
         * margin keeps the frame in the upper part of the view.
         */
        private final static float HORIZONTAL_LANDSCAPE_AREA_MARGIN_PERCENT = 0.03F;
        private final static float HORIZONTAL_PORTRAIT_AREA_MARGIN_PERCENT = 0.05F;
        private final static float VERTICAL_AREA_MARGIN_PERCENT = 0.05F;
        private final static float DEFAULT_AREA_HEIGHT_PERCENT = 0.2F;
        private final static float VERTICAL_LANDSCAPE_BOTTOM_MARGIN_PERCENT = 0.4F;
        private final static float VERTICAL_PORTRAIT_BOTTOM_MARGIN_PERCENT = 0.5F;
        private final int mViewHeight;
        private final int mViewWidth;
        private final float mRadius;
        private final Paint mFramePaintActive;
        private final Paint mFramePaintInactive;
        private final Paint mFramePaintEditable;
        private final Drawable mTakePhotoDrawable;
        private final Drawable mProcessPhotoDrawable;
        private int mCornerLength;
        private int mStrokeWidth;
        private RectF mSelectionRect;
        /**
         * 0 means the hint icon size has not been computed yet.
         */
        private int mDrawableSize = 0;
        private float mMinimalAreaHeightPercent;
        private float mHorizontalMarginPercent;
        private float mBottomMarginPercent;
        private SelectionAreaAnimation mAnimation;
        /**
         * Vertical axis the frame mirrors around in mode 0. It is 0.275 of the view height in
         * portrait and 0.325 in landscape, halfway between the top margin and the bottom limit;
         * dragging in mode 1 moves it with the frame.
         */
        private int mSelectionVerticalCenter;

        Rect getRect() {
            return new Rect((int) mSelectionRect.left, (int) mSelectionRect.top,
                    (int) mSelectionRect.right, (int) mSelectionRect.bottom);
        }

        SelectionArea(final int width, final int height, final float radius, final int availableWidth,
                      final int screenOrientation, final Drawable takePhotoDrawable,
                      final Drawable processPhotoDrawable) {
            mRadius = radius;
            mViewHeight = height;
            mViewWidth = width;
            mTakePhotoDrawable = takePhotoDrawable;
            mProcessPhotoDrawable = processPhotoDrawable;
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                mBottomMarginPercent = VERTICAL_PORTRAIT_BOTTOM_MARGIN_PERCENT;
                mMinimalAreaHeightPercent = MINIMAL_AREA_PORTRAIT_HEIGHT_PERCENT;
                mHorizontalMarginPercent = HORIZONTAL_PORTRAIT_AREA_MARGIN_PERCENT;
            } else {
                mBottomMarginPercent = VERTICAL_LANDSCAPE_BOTTOM_MARGIN_PERCENT;
                mMinimalAreaHeightPercent = MINIMAL_AREA_LANDSCAPE_HEIGHT_PERCENT;
                mHorizontalMarginPercent = HORIZONTAL_LANDSCAPE_AREA_MARGIN_PERCENT;
            }
            // Portrait example with a 1080x1920 view: the centre is 1920*(1+0.05-0.5)/2 = 528, so
            // the default frame spans x 54..1026 and y 336..720, which is 0.2 of the height.
            mSelectionVerticalCenter = (int) (mViewHeight * (1 + VERTICAL_AREA_MARGIN_PERCENT - mBottomMarginPercent) / 2.0f);

            mSelectionRect = new RectF(mViewWidth * mHorizontalMarginPercent,
                    mSelectionVerticalCenter - mViewHeight * DEFAULT_AREA_HEIGHT_PERCENT / 2.0f,
                    mViewWidth * (1 - mHorizontalMarginPercent),
                    mSelectionVerticalCenter + mViewHeight * DEFAULT_AREA_HEIGHT_PERCENT / 2.0f);
            // Scan-line thickness is tied to the frame height, so every later resize must update
            // it too.
            mAnimation = new SelectionAreaAnimation(mSelectionRect.height());

            mStrokeWidth = (int) (availableWidth * STROKE_COEF);
            mCornerLength = (int) (availableWidth * CORNER_LENGTH_PERCENT);

            mFramePaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFramePaintActive.setStyle(Paint.Style.STROKE);
            mFramePaintActive.setStrokeWidth(mStrokeWidth);
            mFramePaintActive.setColor(Color.WHITE);

            mFramePaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFramePaintInactive.setStyle(Paint.Style.STROKE);
            mFramePaintInactive.setStrokeWidth(mStrokeWidth);
            mFramePaintInactive.setColor(0xffdedede);

            mFramePaintEditable = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFramePaintEditable.setStyle(Paint.Style.STROKE);
            mFramePaintEditable.setStrokeWidth(mStrokeWidth);
            mFramePaintEditable.setColor(Color.WHITE);
        }

        /**
         * Stores the frame number only; the outer setter does the redraw.
         */
        void setAnimationScanOffset(final int offset) {
            mAnimation.setFrame(offset);
        }

        /**
         * Restores the default centre and frame exactly as the constructor does, and resizes the
         * scan line to match.
         */
        void resetPosition() {
            mSelectionVerticalCenter = (int) (mViewHeight * (1 + VERTICAL_AREA_MARGIN_PERCENT - mBottomMarginPercent) / 2.0f);
            mSelectionRect = new RectF(mViewWidth * mHorizontalMarginPercent,
                    mSelectionVerticalCenter - mViewHeight * DEFAULT_AREA_HEIGHT_PERCENT / 2.0f,
                    mViewWidth * (1 - mHorizontalMarginPercent),
                    mSelectionVerticalCenter + mViewHeight * DEFAULT_AREA_HEIGHT_PERCENT / 2.0f);
            mAnimation.setAreaHeight(mSelectionRect.height());
        }

        /**
         * Draws one horizontal line, a third of the frame height thick, that moves down and fades
         * in and out as the frame number runs from 0 to 24.
         */
        private class SelectionAreaAnimation {
            private final static float ANIMATION_STROKE_COEF = 1.0f / 3.0f;
            private final int MAX_FRAMES = 24;
            private Paint mPaint;
            private float stroke_width;
            private int frame = 0;

            private SelectionAreaAnimation(final float height) {
                stroke_width = height * ANIMATION_STROKE_COEF;
                mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(stroke_width);
                mPaint.setColor(Color.WHITE);
            }

            private void setAreaHeight(final float height) {
                stroke_width = height * ANIMATION_STROKE_COEF;
                mPaint.setStrokeWidth(stroke_width);
            }

            void setFrame(int frame) {
                this.frame = frame;
            }

            private void draw(final Canvas canvas, RectF selectionRect) {
                // The line's centre runs from top + stroke/2 at frame 0 to bottom - stroke/2 at
                // frame 24, so it stays inside the frame; for a 384 px frame the stroke is 128,
                // and frame 12 puts the centre 192 px below the top.
                float y_line_coord = selectionRect.top + stroke_width / 2 + (selectionRect.height() - stroke_width) * frame / MAX_FRAMES;
                // Wraps the line up by whole frame heights if its lower edge would pass the
                // bottom.
                while (y_line_coord + stroke_width / 2 > selectionRect.bottom) {
                    y_line_coord -= selectionRect.height();
                }

                // Alpha rises from 0 at frame 0 to 100 at frame 12 and falls back to 0 at frame
                // 24; frame 6 gives 100 - 6/12*100 = 50. The peak of 100 out of 255 keeps the line
                // translucent.
                int alpha = 100 - (int) (Math.abs((frame * 1.0f) - (MAX_FRAMES / 2)) / (MAX_FRAMES / 2) * 100);
                mPaint.setColor(Color.argb(alpha, Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));

                canvas.drawLine(selectionRect.left, y_line_coord, selectionRect.left + selectionRect.width(), y_line_coord, mPaint);
            }
        }

        /**
         * Modes 0 and 1 both use white frames; any other mode uses a light grey.
         */
        Paint selectPaint() {
            switch (mMode) {
                case 0:
                    return mFramePaintActive;
                case 1:
                    return mFramePaintEditable;
                default:
                    return mFramePaintInactive;
            }
        }

        /**
         * The icon size is computed once, as five sixths of the smaller of the minimum frame
         * height and width; a 1080x1920 portrait view gives min(192, 216) = 192, then 160. The
         * take-photo icon is placed only on that first call, which holds in mode 0 because the
         * centre does not move there. The process icon is re-placed on every mode 1 call because
         * mode 1 drags move the centre, and mode 2 shows no icon.
         */
        Drawable selectDrawableHint() {
            if (mDrawableSize == 0) {
                mDrawableSize = (int) Math.min(mMinimalAreaHeightPercent * mViewHeight, mViewWidth * MINIMAL_AREA_WIDTH_PERCENT);
                mDrawableSize = mDrawableSize * 5 / 6;
                mTakePhotoDrawable.setBounds(
                        mViewWidth / 2 - mDrawableSize / 2,
                        mSelectionVerticalCenter - mDrawableSize / 2,
                        mViewWidth / 2 + mDrawableSize / 2,
                        mSelectionVerticalCenter + mDrawableSize / 2
                );
            }
            switch (mMode) {
                case 0:
                    return mTakePhotoDrawable;
                case 1:
                    mProcessPhotoDrawable.setBounds(
                            mViewWidth / 2 - mDrawableSize / 2,
                            mSelectionVerticalCenter - mDrawableSize / 2,
                            mViewWidth / 2 + mDrawableSize / 2,
                            mSelectionVerticalCenter + mDrawableSize / 2
                    );
                    return mProcessPhotoDrawable;
                default:
                    return null;
            }
        }

        private boolean isNear(final MotionEvent.PointerCoords pointerCoords, final PointF corner) {
            float distance = (pointerCoords.x - corner.x) * (pointerCoords.x - corner.x) +
                    (pointerCoords.y - corner.y) * (pointerCoords.y - corner.y);
            // Compares squared distances, so no square root is needed; a point exactly at the
            // radius does not count as near.
            return distance < mRadius * mRadius;
        }

        /**
         * Corners are tested top-left, top-right, bottom-right, then bottom-left, and the first
         * one within the radius is returned.
         */
        int getDragArea(final MotionEvent.PointerCoords pointerCoords) {
            if (isNear(pointerCoords, new PointF(mSelectionRect.left, mSelectionRect.top))) {
                return Corner.TOP_LEFT;
            }
            if (isNear(pointerCoords, new PointF(mSelectionRect.right, mSelectionRect.top))) {
                return Corner.TOP_RIGHT;
            }
            if (isNear(pointerCoords, new PointF(mSelectionRect.right, mSelectionRect.bottom))) {
                return Corner.BOTTOM_RIGHT;
            }
            if (isNear(pointerCoords, new PointF(mSelectionRect.left, mSelectionRect.bottom))) {
                return Corner.BOTTOM_LEFT;
            }
            return Corner.NONE;
        }

        /**
         * Points lying on an edge count as inside.
         */
        boolean isOutside(MotionEvent.PointerCoords pointerCoords) {
            return pointerCoords.x < mSelectionRect.left ||
                    pointerCoords.x > mSelectionRect.right ||
                    pointerCoords.y < mSelectionRect.top ||
                    pointerCoords.y > mSelectionRect.bottom;
        }

        /**
         * Returns a copy, so the caller's coordinates are left unchanged; each test reads the
         * original point, not the already adjusted one.
         */
        private MotionEvent.PointerCoords correctCoords(MotionEvent.PointerCoords pointerCoords) {
            MotionEvent.PointerCoords newPointerCoords = new MotionEvent.PointerCoords(pointerCoords);
            // don't allow entering the center 0.2 of width
            if (pointerCoords.x > mViewWidth * (1.0f - MINIMAL_AREA_WIDTH_PERCENT) / 2.0f
                    && pointerCoords.x < mViewWidth * (1.0f + MINIMAL_AREA_WIDTH_PERCENT) / 2.0f) {
                // A point in the middle fifth snaps to its left edge, and the mirroring in
                // setNewLimit then makes the frame exactly 0.2 of the width wide, for example
                // 432..648 for a width of 1080.
                newPointerCoords.x = mViewWidth * (1.0f - MINIMAL_AREA_WIDTH_PERCENT) / 2.0f;
            }

            // don't allow selection beyond the right box margin
            if (pointerCoords.x > mViewWidth * (1.0f - mHorizontalMarginPercent)) {
                newPointerCoords.x = mViewWidth * (1.0f - mHorizontalMarginPercent);
            }

            // don't allow selection beyond the left box margin
            if (pointerCoords.x < mViewWidth * mHorizontalMarginPercent) {
                newPointerCoords.x = mViewWidth * mHorizontalMarginPercent;
            }

            // don't allow selection to shrink vertically beyond min height
            if (pointerCoords.y < mSelectionVerticalCenter + mViewHeight * mMinimalAreaHeightPercent / 2.0f
                    && pointerCoords.y > mSelectionVerticalCenter - mViewHeight * mMinimalAreaHeightPercent / 2.0f) {
                // A point inside the minimum band moves to the band's lower edge, so the mirrored
                // frame is at least the minimum height. In portrait at 1920 high with centre 528
                // that band is 432..624, and a y of 500 yields a frame from 432 to 624.
                newPointerCoords.y = mSelectionVerticalCenter + mViewHeight * mMinimalAreaHeightPercent / 2.0f;
            }

            // don't allow selection beyond the top box margin
            if (pointerCoords.y < mViewHeight * VERTICAL_AREA_MARGIN_PERCENT) {
                newPointerCoords.y = mViewHeight * VERTICAL_AREA_MARGIN_PERCENT;
            }

            // don't allow selection beyond the bottom box margin
            if (pointerCoords.y > mViewHeight * (1.0f - mBottomMarginPercent)) {
                // In portrait the bottom limit is half the view height, 960 for a height of 1920.
                newPointerCoords.y = mViewHeight * (1.0f - mBottomMarginPercent);
            }

            return newPointerCoords;
        }

        /**
         * Resizes the frame from one dragged point. Horizontally the frame always stays centred in
         * the view: x = 200 in a 1080 view gives left 200 and right 880, whichever side was
         * dragged. In mode 0 both vertical edges mirror around the fixed centre; in mode 1 only
         * the dragged corner's edge moves, still mirrored around the current centre, and the
         * centre is then reset to the middle of the new edges.
         */
        void setNewLimit(final MotionEvent.PointerCoords newCoords, final int corner) {
            MotionEvent.PointerCoords pointerCoords = correctCoords(newCoords);

            mSelectionRect.left = Math.min(pointerCoords.x, mViewWidth - pointerCoords.x);
            mSelectionRect.right = Math.max(pointerCoords.x, mViewWidth - pointerCoords.x);
            // in freeze mode only the top corners change the top edge
            if (mMode != 1
                    || corner == Corner.TOP_LEFT || corner == Corner.TOP_RIGHT) {
                mSelectionRect.top = Math.min(pointerCoords.y, mSelectionVerticalCenter * 2 - pointerCoords.y);
            }
            // in freeze mode only the bottom corners change the bottom edge
            if (mMode != 1
                    || corner == Corner.BOTTOM_LEFT || corner == Corner.BOTTOM_RIGHT) {
                mSelectionRect.bottom = Math.max(pointerCoords.y, mSelectionVerticalCenter * 2 - pointerCoords.y);
            }
            if (mMode == 1) {
                mSelectionVerticalCenter = (int) (mSelectionRect.top + mSelectionRect.bottom) / 2;
            }
            // Keeps the scan line a third of the new height.
            mAnimation.setAreaHeight(mSelectionRect.height());
        }

        /**
         * Draw order matters: the inner content (brackets or scan line) and the hint icon go
         * first. The clip to the outside of the frame then stays in effect for the rest of this
         * method, so the darkening and the outer brackets land only outside the frame.
         */
        void draw(Canvas canvas) {
            Paint paint = selectPaint();

            if (mMode == 2) {
                mAnimation.draw(canvas, mSelectionRect);
            } else {
                // draw corners instead of selection square
                canvas.drawLine(mSelectionRect.left + mStrokeWidth, mSelectionRect.top + mStrokeWidth / 2, mSelectionRect.left + mStrokeWidth, mSelectionRect.top + mCornerLength + mStrokeWidth / 2, paint);
                canvas.drawLine(mSelectionRect.left + mStrokeWidth / 2, mSelectionRect.top + mStrokeWidth, mSelectionRect.left + mCornerLength + mStrokeWidth / 2, mSelectionRect.top + mStrokeWidth, paint);

                canvas.drawLine(mSelectionRect.right - mStrokeWidth, mSelectionRect.top + mStrokeWidth / 2, mSelectionRect.right - mStrokeWidth, mSelectionRect.top + mCornerLength + mStrokeWidth / 2, paint);
                canvas.drawLine(mSelectionRect.right - mStrokeWidth / 2, mSelectionRect.top + mStrokeWidth, mSelectionRect.right - mCornerLength - mStrokeWidth / 2, mSelectionRect.top + mStrokeWidth, paint);

                canvas.drawLine(mSelectionRect.right - mStrokeWidth, mSelectionRect.bottom - mStrokeWidth / 2, mSelectionRect.right - mStrokeWidth, mSelectionRect.bottom - mCornerLength - mStrokeWidth / 2, paint);
                canvas.drawLine(mSelectionRect.right - mStrokeWidth / 2, mSelectionRect.bottom - mStrokeWidth, mSelectionRect.right - mCornerLength - mStrokeWidth / 2, mSelectionRect.bottom - mStrokeWidth, paint);

                canvas.drawLine(mSelectionRect.left + mStrokeWidth, mSelectionRect.bottom - mStrokeWidth / 2, mSelectionRect.left + mStrokeWidth, mSelectionRect.bottom - mCornerLength - mStrokeWidth / 2, paint);
                canvas.drawLine(mSelectionRect.left + mStrokeWidth / 2, mSelectionRect.bottom - mStrokeWidth, mSelectionRect.left + mCornerLength + mStrokeWidth / 2, mSelectionRect.bottom - mStrokeWidth, paint);
            }

            // Icons are left out in screenshot mode.
            if (!BetaphysicsApplication.get().isScreenshotMode()) {
                Drawable drawableHint = selectDrawableHint();
                if (drawableHint != null) {
                    drawableHint.draw(canvas);
                }
            }

            if (canvas.clipRect(mSelectionRect, Region.Op.DIFFERENCE)) {
                // Translucent black covers everything outside the frame; clipRect returns false
                // when the clip leaves nothing to draw into.
                canvas.drawColor(0x42000000);
            }

            //  draw corners on the static rect
            canvas.drawLine(mSelectionRect.left - mStrokeWidth, mSelectionRect.top - mStrokeWidth * 3 / 2, mSelectionRect.left - mStrokeWidth, mSelectionRect.top + mCornerLength - mStrokeWidth * 3 / 2, paint);
            canvas.drawLine(mSelectionRect.left - mStrokeWidth * 3 / 2, mSelectionRect.top - mStrokeWidth, mSelectionRect.left + mCornerLength - mStrokeWidth * 3 / 2, mSelectionRect.top - mStrokeWidth, paint);

            canvas.drawLine(mSelectionRect.right + mStrokeWidth, mSelectionRect.top - mStrokeWidth * 3 / 2, mSelectionRect.right + mStrokeWidth, mSelectionRect.top + mCornerLength - mStrokeWidth * 3 / 2, paint);
            canvas.drawLine(mSelectionRect.right + mStrokeWidth * 3 / 2, mSelectionRect.top - mStrokeWidth, mSelectionRect.right - mCornerLength + mStrokeWidth * 3 / 2, mSelectionRect.top - mStrokeWidth, paint);

            canvas.drawLine(mSelectionRect.right + mStrokeWidth, mSelectionRect.bottom + mStrokeWidth * 3 / 2, mSelectionRect.right + mStrokeWidth, mSelectionRect.bottom - mCornerLength + mStrokeWidth * 3 / 2, paint);
            canvas.drawLine(mSelectionRect.right + mStrokeWidth * 3 / 2, mSelectionRect.bottom + mStrokeWidth, mSelectionRect.right - mCornerLength + mStrokeWidth * 3 / 2, mSelectionRect.bottom + mStrokeWidth, paint);

            canvas.drawLine(mSelectionRect.left - mStrokeWidth, mSelectionRect.bottom + mStrokeWidth * 3 / 2, mSelectionRect.left - mStrokeWidth, mSelectionRect.bottom - mCornerLength + mStrokeWidth * 3 / 2, paint);
            canvas.drawLine(mSelectionRect.left - mStrokeWidth * 3 / 2, mSelectionRect.bottom + mStrokeWidth, mSelectionRect.left + mCornerLength - mStrokeWidth * 3 / 2, mSelectionRect.bottom + mStrokeWidth, paint);

        }
    }
}
