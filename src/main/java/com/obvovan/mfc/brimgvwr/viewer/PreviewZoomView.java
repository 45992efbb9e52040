/*
 * Shows one page image at a time from a list of file paths on a SurfaceView, and lets the user
 * pan, zoom, tap, long-press, and flick or roll the trackball to change pages. On API level 8 and
 * above, a GestureDetector and a ScaleGestureDetector edit mMatrix directly, and drawing uses that
 * matrix. On older levels, onTouch tracks drags and finger spacing in mScaleFactor and the
 * translate fields, and createMatrix rebuilds a matrix from them on each draw and each bounds
 * check. loadBitmap decodes the current page, stepping down in size when memory runs out, and
 * reads its EXIF orientation into mRotation. initializeScale then derives the fit scale and zoom
 * limits, and drawBitmap paints a grey background and the bitmap onto the locked surface canvas.
 * Flick and trackball handlers move mCurrentPageNum according to mDirection, reload and reset the
 * view, and report page changes or flicks past either end to the registered
 * PreviewZoomViewCallback.
 */
package com.obvovan.mfc.brimgvwr.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.obvovan.mfc.brimgvwr.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A class for manipulating bitmap page by pinch zoom.
 */
public class PreviewZoomView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    /**
     * Bounds for the pure scale read back from mMatrix in limitScale, so they apply only to
     * pinches on the gesture-detector path.
     */
    private final static float SCALE_MINIMUM = 0.25F;
    private final static float SCALE_MAXIMUM = 2.0F;


    /**
     * Page n is stored at index n - 1; setBitmapPaths replaces the contents and getBitmapPaths
     * hands out a new list.
     */
    List<String> mBitmapPaths = new ArrayList<String>();
    /**
     * The decoded current page, or null before the first load, after unloadBitmap, or when
     * decoding yields nothing; drawing and the geometry checks skip their work while it is null.
     */
    Bitmap mBitmap = null;
    Context mContext;
    /**
     * Created in the constructor, so runnables posted to it run on the thread that built the view.
     */
    Handler mHandler;
    /**
     * Set only by onSizeChanged; these serve as the screen size for fitting, bounds checks and the
     * background rectangle.
     */
    float mCurrentWidth, mCurrentHeight;
    /**
     * One-based page number; loadBitmap ignores values outside 1..mBitmapPaths.size().
     */
    int mCurrentPageNum = 1;

    /**
     * Legacy path only: set when a second finger lands with zoom enabled, cleared on
     * ACTION_POINTER_UP; while set, onTouch sends events to onTouchInPinchMode.
     */
    boolean mIsPinchMode = false;
    /**
     * Legacy zoom level, clamped to [mScaleMinFactor, mScaleMaxFactor] during a pinch;
     * updateMatrix also seeds mMatrix from it on the gesture path.
     */
    float mScaleFactor = 1.0f;
    float mScaleMinFactor = 1.0f;
    float mScaleMaxFactor = 1.0f;
    float mPreviousDistance = 0.0F;
    float mPreviousX = 0.0F;
    float mPreviousY = 0.0F;
    /**
     * Pan offset in unscaled bitmap units; createMatrix multiplies it by the scale, which is why
     * drags are divided by mScaleFactor before being added.
     */
    float mTranslateXFactor = 0.0F;
    float mTranslateYFactor = 0.0F;

    /**
     * Tells the first single-finger event after a pinch to re-seed mPreviousX/Y, so the next move
     * does not jump by the distance to the finger that stayed down.
     */
    boolean mIsReturnFromPinchMode = false;

    /**
     * Position of the latest ACTION_DOWN, used as the start point for flick, click and long-tap
     * distances.
     */
    float mStartX = 0.0F;
    float mStartY = 0.0F;
    /**
     * Horizontal travel in pixels that a touch must exceed, in either direction, to count as a
     * flick.
     */
    final float mFlickThreshold = 100.0F;
    /**
     * Page order on screen: with sDirectionRight a rightward flick goes to the previous page and a
     * leftward one to the next; sDirectionLeft swaps this.
     */
    int mDirection = sDirectionRight;
    public static final int sDirectionRight = 1;
    public static final int sDirectionLeft = 2;
    /**
     * Which flick directions may change the page, recomputed by setFlickableState at touch down or
     * at a fling, and set to sFlickableStateNot when a pinch starts.
     */
    int mFlickableState = sFlickableStateRightAndLeft;
    static final int sFlickableStateRight = 1;
    static final int sFlickableStateLeft = 2;
    static final int sFlickableStateRightAndLeft = 3;
    static final int sFlickableStateNot = 4;
    /**
     * How close, in pixels, an image edge must be to the matching view edge for a flick toward
     * that side to be allowed.
     */
    final float mFlickStartMargin = 5.0F;
    PreviewZoomViewCallback mCallback = null;

    /**
     * Chooses what initializeScale applies: fit the whole page, fit the width or fit the height.
     */
    int mScaleSetting = sScaleSettingFull;
    public static final int sScaleSettingFull = 1;
    public static final int sScaleSettingWidthAdjusted = 2;
    public static final int sScaleSettingHeightAdjusted = 3;
    
    /**
     * Press length in milliseconds that checkLongClick must exceed.
     */
    final long mLongClickInterval = 2000; // msec
    long mTouchDownTimestamp;
    /**
     * Set at touch down; cleared by a pinch or by the long-tap timer, so the following ACTION_UP
     * cannot also count as a click.
     */
    boolean mIsSingleTouch = true;
    /**
     * Pixels kept free on each side of the fitted dimension in calculateMinScale.
     */
    float mPadding = 1.0F;
    /**
     * Slack in pixels on each side of the view; an image edge up to 5 px beyond it still counts as
     * fitting for centring and flick checks.
     */
    final float mCenteringMargin = 5.0F;

    Paint mBackgroundPaint;

    Paint mPaint;
    /**
     * Sums trackball x motion until it passes mTrackBallThreshold, then is cleared.
     */
    float mTrackBallTotalX = 0.0F;
    final float mTrackBallThreshold = 2.0F;

    /**
     * Largest movement in pixels on each axis, exclusive, that still counts as a click.
     */
    final float mClickLength = 50.0F;

    /**
     * One of the sRotation codes below, which differ from the EXIF orientation values that
     * loadRotation translates into them.
     */
    int mRotation = sRotation0;
    public static final int sRotation0 = 1;
    public static final int sRotation90 = 2;
    public static final int sRotation180 = 3;
    public static final int sRotation270 = 4;

    /**
     * Read only by the legacy pointer-down handler; the scale gesture detector does not consult
     * it.
     */
    boolean mIsZoomEnable = true;
    /**
     * Read only by doActionUpOnTouch on the legacy path; onFling does not consult it.
     */
    boolean mIsFlickEnable = true;
    
    /**
     * Delay in milliseconds before the legacy long-tap timer fires.
     */
    final long mLongTapInterval = 1000;
    /**
     * True from touch down until the finger strays more than mTapThreshold from its start; once
     * false, it stays false for that touch.
     */
    boolean mIsWaitingTap = false;
    final float mTapThreshold = 50.0F;
    
    /**
     * When set, loadBitmap decodes existing files at 1/16 or 1/32 size through loadSmallBitmap.
     */
    boolean mIsSmallLoadingMode = false;
    Timer mLongTapTimer = null;
    
    /**
     * computeScroll reads this scroller, and onDown halts it if it is still running.
     */
    private Scroller mScroller;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    
    private static final float IMAGE_LEFT_MARGIN = 0.0F;
    private static final float IMAGE_TOP_MARGIN = 0.0F;
    
    /**
     * On the gesture path, maps bitmap pixels to view pixels and is passed straight to drawBitmap;
     * updateMatrix builds it, and scroll and scale gestures then post-multiply it.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mOldMatrix;
    private float[] _values = new float[9];
    /**
     * True between onScaleBegin and onScaleEnd; taps, long presses and flings are ignored while it
     * is set.
     */
    private boolean mIsScaling = false;
    
    /**
     * Constructor.
     *
     * @param context A Context is passed.
     * @param attrs The AttributeSet is needed. Use default value.
     */
    public PreviewZoomView(Context context, AttributeSet attrs) {
        // Registers the view as its own surface callback and touch listener, so surfaceCreated and
        // onTouch drive loading of scale and input. The gesture detectors exist only from API
        // level 8, and every later branch between the two input paths tests mGestureDetector for
        // null.
        super(context, attrs);
        
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        setOnTouchListener(this);
        // Set true for focusing and clicking on view
        setClickable(true);
        setFocusable(true);
        
        mContext = context;
        mHandler = new Handler();
        mBackgroundPaint = new Paint();
        // Opaque dark grey, drawn over the whole view before each frame so earlier frames do not
        // show through.
        mBackgroundPaint.setColor(Color.argb(255, 80, 80, 80));
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            initGestureDetector(context);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void initGestureDetector(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mCallback != null && !mIsScaling) {
                    mCallback.onClicked();
                }
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                if (mCallback != null && !mIsScaling) {
                    mCallback.onLongClicked();
                }
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so
                // negating them moves the image with the finger; arrangePosition then pulls it
                // back inside the view's limits.
                mMatrix.postTranslate(-distanceX, -distanceY);
                arrangePosition();
                drawBitmap();
                return true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if(mIsScaling) {
                    return false;
                }
                setFlickableState();
                checkFlick(e1.getX(), e1.getY(),
                                   e2.getX(), e2.getY());
                return true;
            }
            @Override
            public boolean onDown(MotionEvent e) {
                // A down that lands while a scroller animation is running stops it where it is and
                // reports the event as handled.
                if (mScroller.isFinished()) {
                    return super.onDown(e);
                } else {
                    mScroller.forceFinished(true);
                }
                return true;
            }
        });
        
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            // These shadow the outer mStartX/mStartY and keep the focus where the pinch began;
            // onScale scales around that fixed point, not the moving focus.
            private float mStartX, mStartY;
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mIsScaling = true;
                mStartX = detector.getFocusX();
                mStartY = detector.getFocusY();
                return super.onScaleBegin(detector);
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Applies the detector's last factor around the final focus, clamps, draws, and
                // only then clears mIsScaling, so a tap that arrives during this step is still
                // ignored.
                super.onScaleEnd(detector);
                float scaleFactor = detector.getScaleFactor();
                float endX = detector.getFocusX();
                float endY = detector.getFocusY();
                mMatrix.postScale(scaleFactor, scaleFactor, endX, endY);
                limitScale(endX, endY);
                drawBitmap();
                mIsScaling = false;
            }
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                mMatrix.postScale(scaleFactor, scaleFactor, mStartX, mStartY);
                limitScale(mStartX, mStartY);
                drawBitmap();
                return true;
            }
        });
        mScroller = new Scroller(context, new DecelerateInterpolator());
    }
    
    /**
     * Clamps the zoom in mMatrix after a scale step. A copy is pre-rotated by the negative EXIF
     * angle about the bitmap centre so that MSCALE_X holds the plain scale; with the rotation left
     * in, a 90-degree matrix has a zero there. If the scale is outside [0.25, 2.0], mMatrix is
     * scaled by the ratio that lands it on the limit around the given point: a scale of 4 gives 2
     * / 4 = 0.5, and a scale of 0.2 gives 0.25 / 0.2 = 1.25. Every branch ends in arrangePosition.
     */
    private void limitScale(float endX, float endY) {
        if (mBitmap == null) {
            return;
        }
        float [] values = new float[9];
        Matrix matrix = new Matrix();
        matrix.set(mMatrix);
        float rotate = 0f;
        if(mRotation == sRotation90) {
            rotate = -90f;
        } else if(mRotation == sRotation180) {
            rotate = -180f;
        } else if(mRotation == sRotation270) {
            rotate = -270f;
        }
        matrix.preRotate(rotate, mBitmap.getWidth()/2f, mBitmap.getHeight()/2f);
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        if(scale < SCALE_MINIMUM) {
            scale = SCALE_MINIMUM / scale;
        } else if( SCALE_MAXIMUM < scale) {
            scale = SCALE_MAXIMUM / scale;
        } else {
            arrangePosition();
            return;
        }
        mMatrix.postScale(scale, scale, endX, endY);
        arrangePosition();
    }
    
    /**
     * Keeps the bitmap mapped by mMatrix centred in any axis where it is smaller than the view,
     * and edge to edge where it is larger. Does nothing while no bitmap is loaded.
     */
    private void arrangePosition() {
        if (mBitmap == null) {
            return;
        }
        RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(r);
        // Works on the mapped bounding box, so under any rotation left/top are the smaller
        // coordinates.
        r.sort();
        int vw = getWidth();
        int vh = getHeight();
        float mw = r.width();
        float mh = r.height();
        if(mw < vw) {
            // Shifts the box's centre to vw / 2. Example: view 1000 wide, box 100..500, shift
            // (1000 - 500 - 100) / 2 = 200, giving 300..700.
            mMatrix.postTranslate((vw-r.right-r.left) / 2f, 0f);
        } else {
            // With zero margins this closes a gap on the left by moving the image left to 0, or a
            // gap on the right by moving it right to vw; a box wider than the view can have at
            // most one such gap.
            if(IMAGE_LEFT_MARGIN < r.left) {
                mMatrix.postTranslate(IMAGE_LEFT_MARGIN - r.left, 0f);
            } else if(r.right < vw-IMAGE_LEFT_MARGIN) {
                mMatrix.postTranslate((vw-IMAGE_LEFT_MARGIN) - r.right, 0f);
            }
        }
        if(mh < vh) {
            mMatrix.postTranslate(0f, (vh-r.top-r.bottom) / 2f);
        } else {
            if(IMAGE_TOP_MARGIN < r.top) {
                mMatrix.postTranslate(0f, IMAGE_TOP_MARGIN - r.top);
            } else if(r.bottom < vh-IMAGE_TOP_MARGIN) {
                mMatrix.postTranslate(0f, (vh-IMAGE_TOP_MARGIN) - r.bottom);
            }
        }
    }
    
    /**
     * While the scroller runs, each call rebuilds mMatrix from mOldMatrix plus the scroller's
     * offset from its start point, clamps it and redraws; once it has finished, nothing happens.
     */
    public void computeScroll() {
        if (mScroller != null && mScroller.computeScrollOffset()) {
            mMatrix.set(mOldMatrix);
            mMatrix.postTranslate(mScroller.getCurrX() - mScroller.getStartX(),
                    mScroller.getCurrY() - mScroller.getStartY());
            arrangePosition();
            drawBitmap();
        }
    }
    
    /**
     * Only redraws; the scale is recomputed in onSizeChanged.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawBitmap();
    }
    /**
     * Recomputes the scale once the surface exists, because drawBitmap only paints when lockCanvas
     * returns a canvas.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        initializeScale();
        drawBitmap();
    }
    public void surfaceDestroyed(SurfaceHolder holder) {}

    /**
     * Sends every event to the gesture detectors when they exist. Otherwise events go to pinch
     * handling or to single-finger handling, and the legacy path returns false, so the view's own
     * touch handling still runs.
     */
    public boolean onTouch(View view, MotionEvent event) {
        boolean value = false;
        if(mGestureDetector != null) {
            value = onTouchForGestureDetector(view, event);
        } else {
        if(mIsPinchMode  == true) {
            value = onTouchInPinchMode(view, event);
        } else {
            if(mIsReturnFromPinchMode == true) {
                // 最後のピンチアウトで2本指タッチ終了後であれば、
                // mPreviousXとmPreviousYに座標を保持
                mPreviousX = event.getX();
                mPreviousY = event.getY();
                mIsReturnFromPinchMode = false;
            }
            
            // Masking removes the pointer index bits, so ACTION_POINTER_DOWN matches whichever
            // finger comes second.
            int motionEventAction = event.getAction();
            int masked = motionEventAction & MotionEvent.ACTION_MASK;
            
            switch(masked) {
            case MotionEvent.ACTION_DOWN:
                mPreviousX = event.getX();
                mPreviousY = event.getY();
                mStartX = event.getX();
                mStartY = event.getY();
                // Measured at down, before the drag moves the image, so the flick test at
                // ACTION_UP reflects where the image stood when the touch began.
                setFlickableState();
                // シングルタッチ、ロングタッチ開始
                mTouchDownTimestamp = System.currentTimeMillis();
                mIsSingleTouch = true;
                mIsWaitingTap = true;
                // A daemon Timer fires after mLongTapInterval (1000 ms) on its own thread. The
                // callback is posted to mHandler so it runs on the thread that created the view.
                // It is cancelled on ACTION_UP or ACTION_CANCEL, on a second finger, and when the
                // finger moves more than mTapThreshold from the start.
                mLongTapTimer = new Timer(true);
                mLongTapTimer.schedule(new TimerTask() {
                    public void run() {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mCallback != null) {
                                    mCallback.onLongClicked();
                                }
                                // The touch was a long click, so its UP is no click.
                                mIsSingleTouch = false;
                            }
                        });
                    }
                }, mLongTapInterval);
                break;
            case MotionEvent.ACTION_UP:
                doActionUpOnTouch(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mLongTapTimer != null) {
                    mLongTapTimer.cancel();
                    mLongTapTimer = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Divided by the scale because createMatrix multiplies the translate factors by
                // it. Example: a 30 px drag at scale 2 adds 15, which is drawn as 30 px again.
                float xDiff = (event.getX() - mPreviousX) / mScaleFactor;
                float yDiff = (event.getY() - mPreviousY) / mScaleFactor;
                mTranslateXFactor += xDiff;
                mTranslateYFactor += yDiff;
                
                checkBackOnTouch(); // 戻しているならしっかり戻す
                
                // check if need to center
                checkCenteringOnTouch();
                
                // Back-off runs before centring, so an axis that fits in the view ends with a zero
                // factor, which means centred, whatever the back-off did.
                drawBitmap();
                mPreviousX = event.getX();
                mPreviousY = event.getY();
                //ロングタップを長押しのチェック
                checkLongTap(mStartX, mStartY,
                        event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                doActionPointerDownOnTouch(event);
                break;
            }
        }
        }
        return value;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private boolean onTouchForGestureDetector(View view, MotionEvent event) {
        // | does not short-circuit, so both detectors see every event, and a pinch whose focus
        // moves (a scroll) still scales. The result is what onTouch returns to the view.
        return mGestureDetector.onTouchEvent(event) | mScaleGestureDetector.onTouchEvent(event);
    }
    /**
     * Subtracts the edge gap measured by getXBackSize/getYBackSize, converted to bitmap units, on
     * each axis that isNeedBack flags, so the next draw puts the nearer edge on the view edge.
     * Example: at scale 2, with the left edge at -40 and the right edge 100 px inside, the back
     * size is -40, the factor grows by 20, and the image moves 40 px right to 0.
     */
    void checkBackOnTouch() {
        int ret = isNeedBack();
        switch (ret) {
            case sScrollBackX:
                float xBackDiff = getXBackSize() / mScaleFactor;
                mTranslateXFactor -= xBackDiff;
                break;
            case sScrollBackY:
                float yBackDiff = getYBackSize() / mScaleFactor;
                mTranslateYFactor -= yBackDiff;
                break;
            case sScrollBackXY:
                float xBackDiff_2 = getXBackSize() / mScaleFactor;
                float yBackDiff_2 = getYBackSize() / mScaleFactor;
                mTranslateXFactor -= xBackDiff_2;
                mTranslateYFactor -= yBackDiff_2;
                break;
        }
    }

    /**
     * Results of isNeedBack: back off on X, on Y, on both, or on neither.
     */
    static final int sScrollBackX = 1;
    static final int sScrollBackY = 2;
    static final int sScrollBackXY = 3;
    static final int sScrollNotBack = 4;

    /**
     * A zero translate factor puts the bitmap centre on the view centre in createMatrix, so
     * clearing it centres that axis.
     */
    void checkCenteringOnTouch() {
        int centeringRet = isNeedCentering();
        switch (centeringRet) {
            case sCenteringX:
                mTranslateXFactor = 0.0f;
                break;
            case sCenteringY:
                mTranslateYFactor = 0.0f;
                break;
            case sCenteringXY:
                mTranslateXFactor = 0.0f;
                mTranslateYFactor = 0.0f;
                break;
        }
    }

    /**
     * Results of isNeedCentering, one per combination of fitting axes.
     */
    static final int sCenteringX = 1;
    static final int sCenteringY = 2;
    static final int sCenteringXY = 3;
    static final int sCenteringNot = 4;
    

    /**
     * A flick needs more than 100 px of x travel and a click less than 50 px, so one ACTION_UP
     * triggers at most one of the two. The long-tap timer is cancelled last in either case.
     */
    void doActionUpOnTouch(MotionEvent event) {
        // シングルタッチ終了、ロングタッチ終了、フリックチェック
        if (mIsFlickEnable == true) {
            checkFlick(mStartX, mStartY,
                       event.getX(), event.getY());
        }
        checkClick(mStartX, mStartY,
                   event.getX(), event.getY());
        if (mLongTapTimer != null) {
            mLongTapTimer.cancel();
            mLongTapTimer = null;
        }
    }
    
    /**
     * The starting finger spacing is stored so that the first pinch move scales by the change from
     * here. Flicks are blocked until the next ACTION_DOWN recomputes the state.
     */
    void doActionPointerDownOnTouch(MotionEvent event) {
        // 2本指タッチ開始
        if (mIsZoomEnable == true) {
            mIsPinchMode = true;
            mPreviousDistance = calculateDistance(event);
            mFlickableState = sFlickableStateNot;
            if (mLongTapTimer != null) {
                mLongTapTimer.cancel();
                mLongTapTimer = null;
            }
        }
    }
    
    /**
     * Each move changes the scale by 0.01 per pixel of change in finger spacing, then clamps it.
     * Example: spreading from 200 to 260 px adds 0.6. The image edges are then pulled back as in
     * checkBackOnTouch. Lifting either finger returns to single-finger handling, and the method
     * returns false.
     */
    public boolean onTouchInPinchMode(View v, MotionEvent event) {
        // 2本指タッチ時に何度も呼ばれる
        mIsSingleTouch = false;
        
        int motionEventAction = event.getAction();
        int masked = motionEventAction & MotionEvent.ACTION_MASK;
        
        switch(masked) {
        case MotionEvent.ACTION_MOVE:
            float distance = calculateDistance(event);
            float distanceDiff = distance - mPreviousDistance;
            mScaleFactor += (0.01f * distanceDiff);
            if (mScaleFactor < mScaleMinFactor) {
                mScaleFactor = mScaleMinFactor;
            }
            if (mScaleFactor > mScaleMaxFactor) {
                mScaleFactor = mScaleMaxFactor;
            }
            mPreviousDistance = distance;
            
            // check if need to scroll back
            int ret = isNeedBack();
            switch (ret) {
                case sScrollBackX:
                    float xBackDiff = getXBackSize() / mScaleFactor;
                    mTranslateXFactor -= xBackDiff;
                    break;
                case sScrollBackY:
                    float yBackDiff = getYBackSize() / mScaleFactor;
                    mTranslateYFactor -= yBackDiff;
                    break;
                case sScrollBackXY:
                    float xBackDiff_2 = getXBackSize() / mScaleFactor;
                    float yBackDiff_2 = getYBackSize() / mScaleFactor;
                    mTranslateXFactor -= xBackDiff_2;
                    mTranslateYFactor -= yBackDiff_2;
                    break;
            }
            drawBitmap();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // 2本指タッチ終了
            mIsPinchMode = false;
            mIsReturnFromPinchMode = true;
            break;
        }
        
        return false;
    }
    
    /**
     * The fit scale depends on the view size, so it is recomputed here once the new size is
     * stored.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCurrentWidth = w;
        mCurrentHeight =h;
        initializeScale();
        drawBitmap();
    }
    
    /**
     * Copies the entries into the view's own list, so later changes to the caller's list have no
     * effect; it neither resets the page number nor reloads.
     */
    public void setBitmapPaths(List<String> paths) {
        mBitmapPaths.clear();
        for (String path : paths) {
            mBitmapPaths.add(path);
        }
    }
    
    public List<String> getBitmapPaths(){
        List<String> paths = new ArrayList<String>();
        for( String path : mBitmapPaths ) {
            paths.add(path);
        }
        return paths;
    }


    /**
     * Unload a Bitmap.
     */
    public void unloadBitmap() {
        // recycle frees the pixel memory at once; the page-change handlers call this before
        // loadBitmap so that the old and new pages are not held together.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
    
    /**
     * Load a Bitmap.
     */
    public void loadBitmap() {
        // 下限値、上限値チェック
        if (mCurrentPageNum >= 1 && mCurrentPageNum <= mBitmapPaths.size()) {
            // 現在参照しない画像データなどを破棄する
            System.gc();
            try {
                // 破棄完了を暫く待つ
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // Fresh default options, so the first attempt decodes at full size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            
            // Page numbers are one-based, hence the -1.
            String path = mBitmapPaths.get(mCurrentPageNum - 1);
            File file = new File(path);
            if(!file.exists()){
                // A missing file shows a placeholder drawable instead; no EXIF is read, so the
                // rotation is reset here.
                mBitmap = BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.generic_preview_loading_a4);
                mRotation = PreviewZoomView.sRotation0;
            } else {
                if(mIsSmallLoadingMode) {
                    loadSmallBitmap(path);
                } else {
                    try {
                        // Falls back on OutOfMemoryError to 1/2 size, then through loadLargeBitmap
                        // to 1/4 and 1/8; inSampleSize divides each dimension, so each step cuts
                        // the pixel count by four.
                        mBitmap = BitmapFactory.decodeFile(path, options);
                    } catch (OutOfMemoryError e) {
                        // 等倍で画像を読み込めない場合、少し小さめのサイズで読み込みなおす
                        options.inSampleSize = 2;
                        options.inJustDecodeBounds = false;
                        
                        try {
                            mBitmap = BitmapFactory.decodeFile(path, options);
                        } catch (OutOfMemoryError e1) {
                            loadLargeBitmap(path);
                        }
                    }
                }
                // Reads the orientation only for files that exist, after decoding, so a later
                // initializeScale can use the rotated dimensions.
                loadRotation();
            }
        }
    }

    /**
     * Decodes at 1/16 of each dimension, or 1/32 after an OutOfMemoryError. If both attempts fail,
     * mBitmap keeps whatever it held before, which is null after unloadBitmap.
     */
    public void loadSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 1/16のサイズになるように読み込む
        options.inSampleSize = 16;
        options.inJustDecodeBounds = false;
        try {
            mBitmap = BitmapFactory.decodeFile(path, options);
            
        } catch (OutOfMemoryError e) {
            // 1/32のサイズになるように読み込む
            options.inSampleSize = 32;
            options.inJustDecodeBounds = false;
            try {
                mBitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Last resort of the full-size ladder: 1/4 of each dimension, then 1/8. If both fail, mBitmap
     * is left as it was.
     */
    public void loadLargeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 1/4のサイズになるように読み込む
        options.inSampleSize = 4;
        options.inJustDecodeBounds = false;
        try {
            mBitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            // 1/8のサイズになるように読み込む
            options.inSampleSize = 8;
            options.inJustDecodeBounds = false;
            try {
                mBitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Translates the EXIF orientation of the current page into an sRotation code. Mirrored or
     * transposed orientations fall to the default and are shown unrotated. On IOException,
     * mRotation keeps its previous value.
     */
    public void loadRotation() {
        try {
            String path = mBitmapPaths.get(mCurrentPageNum - 1);
            ExifInterface exif = new ExifInterface(path);
            String attribute = exif.getAttribute( ExifInterface.TAG_ORIENTATION );
            // 回転情報が無い画像は0°として扱う
            int attr = (attribute == null) ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt( attribute );
            switch(attr) {
            // 0°のとき
            case ExifInterface.ORIENTATION_NORMAL:
                mRotation = PreviewZoomView.sRotation0;
                break;
                // 90°のとき
            case ExifInterface.ORIENTATION_ROTATE_90:
                mRotation = PreviewZoomView.sRotation90;
                break;
                // 180°のとき
            case ExifInterface.ORIENTATION_ROTATE_180:
                mRotation = PreviewZoomView.sRotation180;
                break;
                // 270°のとき
            case ExifInterface.ORIENTATION_ROTATE_270:
                mRotation = PreviewZoomView.sRotation270;
                break;
            default:
                mRotation = PreviewZoomView.sRotation0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Set current page number.
     *
     * @param pageNum A page number should be set.
     */
    public void setPageNum(int pageNum) {
        // Stores the number only; nothing reloads until loadBitmap is called, and that call
        // ignores out-of-range values.
        mCurrentPageNum = pageNum;
    }
    
    /**
     * Get current page number.
     *
     * @return a current page number
     */
    public int getPageNum() {
        return mCurrentPageNum;
    }

    /**
     * Draw bitmap on canvas.
     */
    public void drawBitmap() {
        // lockCanvas gives null while the surface is not available, and the frame is then skipped.
        // Otherwise the background is painted first so it covers the previous frame.
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if(canvas != null){
            drawBackground(canvas);
            drawBitmapImage(canvas);
            holder.unlockCanvasAndPost(canvas);
        }
    }
    
    void drawBackground(Canvas canvas) {
        // Covers the size last reported to onSizeChanged; before that both values are 0 and
        // nothing is filled.
        canvas.drawRect(0F, 0F, mCurrentWidth, mCurrentHeight, mBackgroundPaint);
    }
    
    /**
     * Draw bitmap image on canvas.
     *
     * @param canvas a canvas for drawing image
     */
    void drawBitmapImage(Canvas canvas) {
        // The gesture path draws with mMatrix as edited by gestures; the legacy path builds a new
        // matrix from the current fields for each frame.
        if (mBitmap != null) {
            if(mGestureDetector != null) {
                canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            } else {
                MatrixParameters matrixParameters = createMatrixParameters();
                Matrix matrix = createMatrix(matrixParameters);
                canvas.drawBitmap(mBitmap, matrix, mPaint);
            }
        }
    }
    
    /**
     * Calculate distance between two fingers.
     *
     * @param event MotionEvent
     *
     * @return a distance
     */
    float calculateDistance(MotionEvent event) {
        // Needs at least two pointers, and uses the first two by index.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    /**
     * A snapshot of the fields that createMatrix needs; width and height here are the rotated
     * sizes from getRotatedBitmapWidth/Height.
     */
    class MatrixParameters {
        public float mBitmapWidth = 0.0F;
        public float mBitmapHeight = 0.0F;
        public float mScreenWidth = 0.0F;
        public float mScreenHeight = 0.0F;
        public float mScaleFactor = 0.0F;
        public float mTranslateXFactor = 0.0F;
        public float mTranslateYFactor = 0.0F;
        public int mRotation = 0;
    }
    
    /**
     * First rotates about the origin and shifts the result back so the rotated image starts at (0,
     * 0). Using rotated sizes: at 90 degrees, x spans -h..0 and the shift by the rotated width h
     * returns it to 0..h. The later translations net out to p -> s * (p - centre + t) +
     * viewCentre. Example: a rotated 800x600 image at s = 0.5, t = 0, in a 1080x1920 view, has its
     * centre at (540, 960) and its top-left at (340, 810).
     */
    Matrix createMatrix(MatrixParameters matrixParameters) {
        float bitmapWidth = matrixParameters.mBitmapWidth;
        float bitmapHeight = matrixParameters.mBitmapHeight;
        float screenWidth = matrixParameters.mScreenWidth;
        float screenHeight = matrixParameters.mScreenHeight;
        float scaleFactor = matrixParameters.mScaleFactor;
        float translateXFactor = matrixParameters.mTranslateXFactor;
        float translateYFactor = matrixParameters.mTranslateYFactor;
        int rotation = matrixParameters.mRotation;
        
        Matrix matrix = new Matrix();

        switch(rotation) {
        case sRotation90:
            matrix.postRotate(0 + 90);
            matrix.postTranslate( bitmapWidth, 0 );
            break;
        case sRotation180:
            matrix.postRotate(0 + 180);
            matrix.postTranslate( bitmapWidth, bitmapHeight );
            break;
        case sRotation270:
            matrix.postRotate(0 + 270);
            matrix.postTranslate( 0, bitmapHeight );
            break;
        default:
        }

        matrix.postTranslate(-bitmapWidth / 2.0F,
                            -bitmapHeight / 2.0F);
        matrix.postTranslate(translateXFactor,
                                    translateYFactor);
        matrix.postScale(scaleFactor, scaleFactor);
        matrix.postTranslate(-translateXFactor,
                                    -translateYFactor);
        matrix.postTranslate(screenWidth / 2.0F,
                            screenHeight / 2.0F);
        matrix.postTranslate(translateXFactor,
                                    translateYFactor);
        return matrix;
    }
    
    /**
     * Fits the side that limits the image. Screen aspect below bitmap aspect means the image is
     * relatively wider, so the width is fitted. Example: a 2000x1000 bitmap on a 1000x1500 screen
     * with padding 1 gives (1000 - 2) / 2000 = 0.499.
     */
    float calculateMinScale(float bitmapWidth, float bitmapHeight,
            float screenWidth, float screenHeight, 
            float padding) {
        float scale = 0.0f;
        float bitmapAspect = bitmapWidth / bitmapHeight;
        float screenAspect = screenWidth / screenHeight;
        float aspectDiff = screenAspect - bitmapAspect;
        if (aspectDiff < 0.0F) {
          // 画像の方が相対的に大きいので画面の幅に合わせる
          scale = (screenWidth - padding * 2.0F) / bitmapWidth;
        } else {
            // 画面の方が相対的に大きいので画面の高さに合わせる
            scale = (screenHeight - padding * 2.0F) / bitmapHeight;
        }
        return scale;
    }
    
    /**
     * Calculate whether it should be scroll back or not.
     *
     * @return what kind of scroll back should be.
     */
    int isNeedBack() {
        // Maps the bitmap's two corners through the legacy matrix and flags each axis on which one
        // edge lies outside the view and the other inside.
        int kind = sScrollNotBack;
        if(mBitmap != null) {
            // マトリックスを作成
            MatrixParameters matrixParameters = createMatrixParameters();
            Matrix matrix = createMatrix(matrixParameters);
            
            boolean isXBack = false;
            boolean isYBack = false;
            
            float[] leftTopDst = new float[2];
            float[] leftTopSrc = new float[2];
            float[] rightBottomDst = new float[2];
            float[] rightBottomSrc = new float[2];
            
            leftTopSrc[0] = 0.0F;
            leftTopSrc[1] = 0.0F;
            rightBottomSrc[0] = mBitmap.getWidth();
            rightBottomSrc[1] = mBitmap.getHeight();
            
            // マトリックスで座標を変換（回転や移動も反映）
            matrix.mapPoints(leftTopDst, leftTopSrc);
            matrix.mapPoints(rightBottomDst, rightBottomSrc);
            
            // 回転に合わせてイメージの左上、左下を変換
            setRotatedPointAtIsNeedBack(leftTopSrc, leftTopDst,
                                        rightBottomSrc, rightBottomDst);
            
            // イメージの左上、左下が画面の範囲外ならX方向に対する戻ってくる指示を出す
            isXBack = isXBackAtIsNeedBack(leftTopDst, rightBottomDst);
            
            // イメージの左上、左下が画面の範囲外ならY方向に対する戻ってくる指示を出す
            isYBack = isYBackAtIsNeedBack(leftTopDst, rightBottomDst);
            
            // X方向とY方向の戻ってくる指示を含めて返す
            if (isXBack && isYBack) {
                kind = sScrollBackXY;
            } else if (isXBack) {
                kind = sScrollBackX;
            } else if (isYBack) {
                kind = sScrollBackY;
            } else {
                kind = sScrollNotBack;
            }
        }
        return kind;
    }

    /**
     * Restores the roles of the two mapped corners after rotation. At 90 degrees, source (0, 0)
     * lands on the right edge and (w, h) on the left, so the x values are exchanged. At 180
     * degrees both points are exchanged, and at 270 degrees the y values.
     */
    void setRotatedPointAtIsNeedBack(float[] leftTopSrc, float[] leftTopDst,
            float[] rightBottomSrc, float[] rightBottomDst) {
        switch(mRotation) {
        case sRotation90:
            float xDifference = rightBottomDst[0] - leftTopDst[0];
            xDifference = -xDifference;
            leftTopDst[0] = leftTopDst[0] - xDifference;
            rightBottomDst[0] = rightBottomDst[0] + xDifference;
            break;
        case sRotation180:
            float tempX = leftTopDst[0];
            float tempY = leftTopDst[1];
            leftTopDst[0] = rightBottomDst[0];
            leftTopDst[1] = rightBottomDst[1];
            rightBottomDst[0] = tempX;
            rightBottomDst[1] = tempY;
            break;
        case sRotation270:
            float yDifference = rightBottomDst[1] - leftTopDst[1];
            yDifference = -yDifference;
            leftTopDst[1] = leftTopDst[1] - yDifference;
            rightBottomDst[1] = rightBottomDst[1] + yDifference;
            break;
        }
    }
    
    /**
     * True when the image hangs off the left while its right edge is inside, or starts right of 0
     * while running off the right. An edge exactly at 0 does not count.
     */
    boolean isXBackAtIsNeedBack(float[] leftTopDst, float[] rightBottomDst) {
        boolean isXBack = false;
        // イメージの左上、左下が画面の範囲外ならX方向に対する戻ってくる指示を出す
        if((leftTopDst[0] < 0.0F && rightBottomDst[0] < mCurrentWidth) ||
           (leftTopDst[0] > 0.0F && rightBottomDst[0] > mCurrentWidth)){

            isXBack = true;
        }
        return isXBack;
    }
    
    /**
     * Same test as the X version, against the top edge and mCurrentHeight.
     */
    boolean isYBackAtIsNeedBack(float[] leftTopDst, float[] rightBottomDst) {
        boolean isYBack = false;
        if((leftTopDst[1] < 0.0F && rightBottomDst[1] < mCurrentHeight) ||
           (leftTopDst[1] > 0.0F && rightBottomDst[1] > mCurrentHeight)){
            isYBack = true;
        }
        return isYBack;
    }
    
    /**
     * Calculate X back size.
     *
     * @return a X back size
     */
    float getXBackSize() {
        float backSizeX = 0.0F;
        if (mBitmap == null) {
            backSizeX = 4.0f;
        } else {
            MatrixParameters matrixParameters = createMatrixParameters();
            Matrix matrix = createMatrix(matrixParameters);

            float[] leftTopDst = new float[2];
            float[] leftTopSrc = new float[2];
            float[] rightBottomDst = new float[2];
            float[] rightBottomSrc = new float[2];
            
            leftTopSrc[0] = 0.0F;
            leftTopSrc[1] = 0.0F;
            rightBottomSrc[0] = mBitmap.getWidth();
            rightBottomSrc[1] = mBitmap.getHeight();
            
            matrix.mapPoints(leftTopDst, leftTopSrc);
            matrix.mapPoints(rightBottomDst, rightBottomSrc);
            
            setRotatedPointAtGetXBackSize(leftTopSrc, leftTopDst,
                                          rightBottomSrc, rightBottomDst);
            
            if((leftTopDst[0] < 0) && (rightBottomDst[0] < mCurrentWidth)) {
                // イメージ左端が画面外にあり、イメージ右端が画面内にある場合
                // 左端と右端を比べ、より画面に近いものに合わせる
                float tempLeftWidth = leftTopDst[0] - 0.0F;
                float tempRightWidth = rightBottomDst[0] - mCurrentWidth;
                if (Math.abs(tempLeftWidth) < Math.abs(tempRightWidth)) {
                    backSizeX = leftTopDst[0] - 0.0F;
                } else {
                    backSizeX = rightBottomDst[0] - mCurrentWidth;
                }
            } else if((leftTopDst[0] > 0) && (rightBottomDst[0] > mCurrentWidth)) {
                // イメージ左端が画面内にあり、イメージ右端が画面外にある場合
                // 左端と右端を比べ、より画面に近いものに合わせる
                float tempLeftWidth = leftTopDst[0] - 0.0F;
                float tempRightWidth = rightBottomDst[0] - mCurrentWidth;
                if (Math.abs(tempLeftWidth) < Math.abs(tempRightWidth)) {
                     backSizeX = leftTopDst[0] - 0.0F;
                } else {
                    backSizeX = rightBottomDst[0] - mCurrentWidth;
                }
            }
        }
        return backSizeX;
    }

    /**
     * Identical corner exchange to setRotatedPointAtIsNeedBack; setFlickableState also uses it on
     * mMatrix.
     */
    void setRotatedPointAtGetXBackSize(float[] leftTopSrc, float[] leftTopDst,
            float[] rightBottomSrc, float[] rightBottomDst) {
        switch(mRotation) {
        case sRotation90:
            float xDifference = rightBottomDst[0] - leftTopDst[0];
            xDifference = -xDifference;
            leftTopDst[0] = leftTopDst[0] - xDifference;
            rightBottomDst[0] = rightBottomDst[0] + xDifference;
            break;
        case sRotation180:
            float tempX = leftTopDst[0];
            float tempY = leftTopDst[1];
            leftTopDst[0] = rightBottomDst[0];
            leftTopDst[1] = rightBottomDst[1];
            rightBottomDst[0] = tempX;
            rightBottomDst[1] = tempY;
            break;
        case sRotation270:
            float yDifference = rightBottomDst[1] - leftTopDst[1];
            yDifference = -yDifference;
            leftTopDst[1] = leftTopDst[1] - yDifference;
            rightBottomDst[1] = rightBottomDst[1] + yDifference;
            break;
        }
    }

    /**
     * Calculate Y back size.
     *
     * @return a Y back size
     */
    float getYBackSize() {
        // Vertical counterpart of getXBackSize: the signed gap of the nearer top or bottom edge, 0
        // when neither case applies, 4 when no bitmap is loaded.
        float backSizeY = 0.0F;
        if(mBitmap == null) {
            backSizeY = 4.0f;
        } else {
            MatrixParameters matrixParameters = createMatrixParameters();
            Matrix matrix = createMatrix(matrixParameters);
            
            float[] leftTopDst = new float[2];
            float[] leftTopSrc = new float[2];
            float[] rightBottomDst = new float[2];
            float[] rightBottomSrc = new float[2];
            
            leftTopSrc[0] = 0.0F;
            leftTopSrc[1] = 0.0F;
            rightBottomSrc[0] = mBitmap.getWidth();
            rightBottomSrc[1] = mBitmap.getHeight();
            
            matrix.mapPoints(leftTopDst, leftTopSrc);
            matrix.mapPoints(rightBottomDst, rightBottomSrc);
            
            setRotatedPointAtGetYBackSize(leftTopSrc, leftTopDst,
                                          rightBottomSrc, rightBottomDst);


            if ((leftTopDst[1] < 0)
                && (rightBottomDst[1] < mCurrentHeight)) {
                // イメージ上端が画面外にあり、イメージ下端が画面内にある場合
                // 上端と下端を比べ、より画面に近いものに合わせる
                float tempLeftHeight = leftTopDst[1] - 0.0F;
                float tempRightHeight = rightBottomDst[1] - mCurrentHeight;
                if (Math.abs(tempLeftHeight) < Math.abs(tempRightHeight)) {
                    backSizeY = leftTopDst[1] - 0.0F;
                } else {
                    backSizeY = rightBottomDst[1] - mCurrentHeight;
                }
            } else if((leftTopDst[1] > 0) &&
               (rightBottomDst[1] > mCurrentHeight)) {
                // イメージ上端が画面内にあり、イメージ下端が画面外にある場合
                // 上端と下端を比べ、より画面に近いものに合わせる
                float tempLeftHeight = leftTopDst[1] - 0.0F;
                float tempRightHeight = rightBottomDst[1] - mCurrentHeight;
                if (Math.abs(tempLeftHeight) < Math.abs(tempRightHeight)) {
                    backSizeY = leftTopDst[1] - 0.0F;
                } else {
                    backSizeY = rightBottomDst[1] - mCurrentHeight;
                }
            }
        }
        return backSizeY;
    }
 


    /**
     * Identical corner exchange to setRotatedPointAtIsNeedBack.
     */
    void setRotatedPointAtGetYBackSize(float[] leftTopSrc, float[] leftTopDst,
            float[] rightBottomSrc, float[] rightBottomDst) {
        switch(mRotation) {
        case sRotation90:
            float xDifference = rightBottomDst[0] - leftTopDst[0];
            xDifference = -xDifference;
            leftTopDst[0] = leftTopDst[0] - xDifference;
            rightBottomDst[0] = rightBottomDst[0] + xDifference;
            break;
        case sRotation180:
            float tempX = leftTopDst[0];
            float tempY = leftTopDst[1];
            leftTopDst[0] = rightBottomDst[0];
            leftTopDst[1] = rightBottomDst[1];
            rightBottomDst[0] = tempX;
            rightBottomDst[1] = tempY;
            break;
        case sRotation270:
            float yDifference = rightBottomDst[1] - leftTopDst[1];
            yDifference = -yDifference;
            leftTopDst[1] = leftTopDst[1] - yDifference;
            rightBottomDst[1] = rightBottomDst[1] + yDifference;
            break;
        }
    }

    /**
     * Calculate whether it should be centering or not.
     *
     * @return what kind of centering should be.
     */
    int isNeedCentering() {
        // An axis counts as fitting when both mapped edges lie within the view widened by
        // mCenteringMargin on each side. Example: in a 1080 px wide view, an image spanning
        // -3..1070 fits on X.
        int kind = sCenteringNot;
        if(mBitmap == null) {
            kind = sCenteringNot;
        } else {
            MatrixParameters matrixParameters = createMatrixParameters();
            Matrix matrix = createMatrix(matrixParameters);
            
            boolean isXCentering = false;
            boolean isYCentering = false;
            
            float[] leftTopDst = new float[2];
            float[] leftTopSrc = new float[2];
            float[] rightBottomDst = new float[2];
            float[] rightBottomSrc = new float[2];
            
            leftTopSrc[0] = 0.0F;
            leftTopSrc[1] = 0.0F;
            rightBottomSrc[0] = mBitmap.getWidth();
            rightBottomSrc[1] = mBitmap.getHeight();
            
            matrix.mapPoints(leftTopDst, leftTopSrc);
            matrix.mapPoints(rightBottomDst, rightBottomSrc);

            setRotatedPointAtIsNeedCentering(leftTopSrc, leftTopDst,
                                             rightBottomSrc, rightBottomDst);
            
            if((leftTopDst[0] >= (-mCenteringMargin)) &&
               (rightBottomDst[0] <= (mCurrentWidth + mCenteringMargin))) {
                isXCentering = true;
            }
            if((leftTopDst[1] >= (-mCenteringMargin)) &&
               (rightBottomDst[1] <= (mCurrentHeight + mCenteringMargin))) {
                isYCentering = true;
            }
            if(isXCentering && isYCentering) {
                kind = sCenteringXY;
            } else if(isXCentering) {
                kind = sCenteringX;
            } else if(isYCentering) {
                kind = sCenteringY;
            } else {
                kind = sCenteringNot;
            }
        }
        return kind;
    }

    /**
     * Identical corner exchange to setRotatedPointAtIsNeedBack.
     */
    void setRotatedPointAtIsNeedCentering(float[] leftTopSrc, float[] leftTopDst,
            float[] rightBottomSrc, float[] rightBottomDst) {
        switch(mRotation) {
        case sRotation90:
            float xDifference = rightBottomDst[0] - leftTopDst[0];
            xDifference = -xDifference;
            leftTopDst[0] = leftTopDst[0] - xDifference;
            rightBottomDst[0] = rightBottomDst[0] + xDifference;
            break;
        case sRotation180:
            float tempX = leftTopDst[0];
            float tempY = leftTopDst[1];
            leftTopDst[0] = rightBottomDst[0];
            leftTopDst[1] = rightBottomDst[1];
            rightBottomDst[0] = tempX;
            rightBottomDst[1] = tempY;
            break;
        case sRotation270:
            float yDifference = rightBottomDst[1] - leftTopDst[1];
            yDifference = -yDifference;
            leftTopDst[1] = leftTopDst[1] - yDifference;
            rightBottomDst[1] = rightBottomDst[1] + yDifference;
            break;
        }
    }
    
    float calculateWidthAdjustedScale(float bitmapWidth, float bitmapHeight,
                                      float screenWidth, float screenHeight) {
        // Only the widths matter. Example: a 2160 px wide rotated bitmap on a 1080 px view gives
        // 0.5.
        return screenWidth / bitmapWidth;
    }
    
    float calculateHeightAdjustedScale(float bitmapWidth, float bitmapHeight,
                                       float screenWidth, float screenHeight) {
        return screenHeight / bitmapHeight;
    }
    
    /**
     * Adjust width to be full screen layout.
     */
    public void adjustWidth() {
        // Uses the rotated width, so a page turned 90 degrees fits its height to the view width.
        // It sets fields only: the matrix is rebuilt only when this runs inside initializeScale,
        // and nothing is redrawn.
        if (mBitmap != null) {
            mScaleFactor = calculateWidthAdjustedScale(getRotatedBitmapWidth(),
                                                       getRotatedBitmapHeight(),
                                                       mCurrentWidth,
                                                       mCurrentHeight);
            mTranslateXFactor = 0.0F;
            mTranslateYFactor = 0.0F;
        }
    }
    
    /**
     * Adjust height to be full screen layout.
     */
    public void adjustHeight() {
        // Height counterpart of adjustWidth, with the same limits on matrix updates and redraws.
        if (mBitmap != null) {
            mScaleFactor = calculateHeightAdjustedScale(getRotatedBitmapWidth(),
                                                        getRotatedBitmapHeight(),
                                                        mCurrentWidth,
                                                        mCurrentHeight);
            mTranslateXFactor = 0.0F;
            mTranslateYFactor = 0.0F;
        }
    }
    
    /**
     * Prepare next page.
     */
    public void onRightFlicked() {
        // At either end of the list, the flick is reported to the callback as a move to the
        // previous or next file, depending on mDirection. Otherwise the page number has already
        // been moved. The old bitmap is freed before decoding, and the scale is rebuilt after
        // loading because it depends on the new size and rotation.
        if (mBitmap != null) {
            if (isPageChangedOnRightFlicked() == false) {
                if (mCallback != null) {
                    if ((mCurrentPageNum == 1) && (mDirection == sDirectionRight)) {
                        mCallback.onPrevFileFlicked();
                    } else if ((mCurrentPageNum == mBitmapPaths.size()) &&
                               (mDirection == sDirectionLeft)) {
                        mCallback.onNextFileFlicked();
                    }
                }
            } else {
                if (mCallback != null) {
                    mCallback.onPageFlicked();
                }
                // Bitmapを破棄し、次に表示するBitmapをロード
                unloadBitmap();
                loadBitmap();
                
                // 拡大縮小を初期化
                initializeScale();
                
                // コンテンツの位置を初期化
                mTranslateXFactor = 0.0F;
                mTranslateYFactor = 0.0F;
                drawBitmap();
            }
        }
    }
    
    /**
     * Changes mCurrentPageNum as a side effect. Example: with sDirectionRight, page 3 becomes 2,
     * and page 1 stays 1 and returns false.
     */
    boolean isPageChangedOnRightFlicked() {
        boolean isPageChanged = false;
        // 前隣に移動する条件
        if ((mCurrentPageNum > 1) &&
            (mDirection == sDirectionRight)) {
            mCurrentPageNum--;
            isPageChanged = true;
        } else if ((mCurrentPageNum < mBitmapPaths.size()) &&
                   (mDirection == sDirectionLeft)) {
            mCurrentPageNum++;
            isPageChanged = true;
        }
        return isPageChanged;
    }
    
    /**
     * Prepare next page.
     */
    public void onLeftFlicked() {
        // Mirror of onRightFlicked: at an end it reports the file change the other way round,
        // otherwise it reloads and resets the view.
        if (mBitmap != null) {
            if (isPageChangedOnLeftFlicked() == false) {
                if (mCallback != null) {
                    if ((mCurrentPageNum == mBitmapPaths.size()) &&
                        (mDirection == sDirectionRight)) {
                        mCallback.onNextFileFlicked();
                    } else if ((mCurrentPageNum == 1) &&
                               (mDirection == sDirectionLeft)) {
                        mCallback.onPrevFileFlicked();
                    }
                }
            } else {
                if (mCallback != null) {
                    mCallback.onPageFlicked();
                }
                // Bitmapを破棄し、次に表示するBitmapをロード
                unloadBitmap();
                loadBitmap();
                // 拡大縮小を初期化
                initializeScale();
                
                // コンテンツの位置を初期化
                mTranslateXFactor = 0.0F;
                mTranslateYFactor = 0.0F;
                drawBitmap();
            }
        }
    }
    
    /**
     * Mirror of isPageChangedOnRightFlicked. Example: with sDirectionRight, page 2 of 5 becomes 3,
     * and page 5 stays 5 and returns false.
     */
    boolean isPageChangedOnLeftFlicked() {
        boolean isPageChanged = false;
        // 次隣に移動する条件
        if ((mCurrentPageNum < mBitmapPaths.size()) &&
            (mDirection == sDirectionRight)) {
            mCurrentPageNum++;
            isPageChanged = true;
        } else if ((mCurrentPageNum > 1) &&
                   (mDirection == sDirectionLeft)) {
            mCurrentPageNum--;
            isPageChanged = true;
        }
        return isPageChanged;
    }
    
    void checkFlick(float startX, float startY,
                       float endX, float endY) {
        // A move with more vertical than horizontal travel is not a flick; an equal split goes on
        // to the horizontal tests. Example: dx 150, dy 40 calls onRightFlicked if the flick state
        // allows right.
        if(Math.abs(startX - endX) < Math.abs(startY - endY)){
            // 縦方向の移動が大きい場合はフリックとみなさない
        } else if (((endX - startX) > mFlickThreshold) &&
                   ((mFlickableState == sFlickableStateRight) ||
                    (mFlickableState == sFlickableStateRightAndLeft))) {
            onRightFlicked();
        } else if (((endX - startX) < -mFlickThreshold) &&
                   ((mFlickableState == sFlickableStateLeft) ||
                    (mFlickableState == sFlickableStateRightAndLeft))) {
            onLeftFlicked();
        }
    }
    
    public void setDirection(int direction) {
        // Takes effect at the next flick or trackball move; the current page is not reloaded.
        mDirection = direction;
    }

    public int getDirection() {
        return mDirection;
    }

    void setFlickableState() {
        // Uses the legacy matrix or mMatrix, whichever path is active. An image that fits
        // horizontally may be flicked either way. If its left edge is within 5 px of the view's
        // left, only a right flick changes the page, and likewise on the right. Partway through a
        // pan, no flick counts. With no bitmap, the previous state is kept.
        if(mBitmap != null) {
            MatrixParameters matrixParameters = createMatrixParameters();
            Matrix matrix = null;
            if(mGestureDetector == null) {
                matrix = createMatrix(matrixParameters);
            } else {
                matrix = mMatrix;
            }
            
            float[] leftTopDst = new float[2];
            float[] leftTopSrc = new float[2];
            float[] rightBottomDst = new float[2];
            float[] rightBottomSrc = new float[2];
            
            leftTopSrc[0] = 0.0F;
            leftTopSrc[1] = 0.0F;
            rightBottomSrc[0] = mBitmap.getWidth();
            rightBottomSrc[1] = mBitmap.getHeight();
            
            matrix.mapPoints(leftTopDst, leftTopSrc);
            matrix.mapPoints(rightBottomDst, rightBottomSrc);

            setRotatedPointAtGetXBackSize(leftTopSrc, leftTopDst,
                                          rightBottomSrc, rightBottomDst);

            if ((leftTopDst[0] >= -mCenteringMargin) &&
                (rightBottomDst[0] <= mCurrentWidth + mCenteringMargin)) {
                mFlickableState = sFlickableStateRightAndLeft;
            } else if (Math.abs(leftTopDst[0] - 0.0F) < mFlickStartMargin) {
                mFlickableState = sFlickableStateRight;
            } else if (Math.abs(rightBottomDst[0] - mCurrentWidth) < mFlickStartMargin) {
                mFlickableState = sFlickableStateLeft;
            } else {
                mFlickableState = sFlickableStateNot;
            }
        }
    }
    
    /**
     * getRotatedBitmapWidth/Height read mBitmap, so this is called only inside branches that have
     * a bitmap.
     */
    MatrixParameters  createMatrixParameters() {
        MatrixParameters matrixParameters = new MatrixParameters();
        matrixParameters.mBitmapWidth     = getRotatedBitmapWidth();
        matrixParameters.mBitmapHeight    = getRotatedBitmapHeight();
        matrixParameters.mScreenWidth     = mCurrentWidth;
        matrixParameters.mScreenHeight    = mCurrentHeight;
        matrixParameters.mScaleFactor     = mScaleFactor;
        matrixParameters.mTranslateXFactor = mTranslateXFactor;
        matrixParameters.mTranslateYFactor = mTranslateYFactor;
        matrixParameters.mRotation        = mRotation;
        return matrixParameters;
    }

    public void setCallback(PreviewZoomViewCallback callback) {
        // The view keeps just one callback; a new one replaces the old.
        mCallback = callback;
    }

    public PreviewZoomViewCallback getCallback() {
        return mCallback;
    }

    public void removeCallback() {
        mCallback = null;
    }

    public int getTotalPageNum() {
        return mBitmapPaths.size();
    }
    
    /**
     * Sets the field only; it rebuilds no matrix and does not redraw.
     */
    public void setMinScale() {
        // マニュアルでミニマム設定に合わせるとき使う
        mScaleFactor = mScaleMinFactor;
    }

    public void setScaleSetting(int scaleSetting) {
        mScaleSetting = scaleSetting;
    }
    
    public int getScaleSetting() {
        return mScaleSetting;
    }

    /**
     * The minimum comes from the rotated size first, because the page-fit setting uses it directly
     * and the maximum is 8 times it. Example: a minimum of 0.5 gives a maximum of 4. updateMatrix
     * then carries the result to the gesture path.
     */
    public void initializeScale() {
        if (mBitmap != null) {
            mScaleMinFactor = calculateMinScale(getRotatedBitmapWidth(),
                                                getRotatedBitmapHeight(),
                                                mCurrentWidth,
                                                mCurrentHeight,
                                                mPadding);
            switch (mScaleSetting) {
                case sScaleSettingWidthAdjusted:
                    adjustWidth();
                    break;
                case sScaleSettingHeightAdjusted:
                    adjustHeight();
                    break;
                default:
                    mScaleFactor = mScaleMinFactor;
                    break;
            }
            mScaleMaxFactor = mScaleMinFactor * 8.0F;
            updateMatrix();
        }
    }
    
    public void initializeTranslation() {
        if (mBitmap != null) {
            mTranslateXFactor = 0.0F;
            mTranslateYFactor = 0.0F;
            updateMatrix();
        }
    }
    
    /**
     * Gesture path only: rotates about the bitmap centre, scales about the origin and applies the
     * translate factors. arrangePosition then moves the result into view, which also removes the
     * offset that rotating a non-square bitmap about its centre leaves behind.
     */
    private void updateMatrix() {
        if(mGestureDetector != null) {
            mMatrix.reset();
            float rotate = 0f;
            if(mRotation == sRotation90) {
                rotate = 90f;
            } else if(mRotation == sRotation180) {
                rotate = 180f;
            } else if(mRotation == sRotation270) {
                rotate = 270f;
            }
            
            mMatrix.postRotate(rotate, mBitmap.getWidth()/2f, mBitmap.getHeight()/2f);
            mMatrix.postScale(mScaleFactor, mScaleFactor);
            mMatrix.postTranslate(mTranslateXFactor, mTranslateYFactor);
            arrangePosition();
        }
    }

    /**
     * True, after notifying the callback, when more than 2000 ms have passed since the last touch
     * down and the touch stayed single-finger.
     */
    boolean checkLongClick() {
        boolean flag = false;
        long touchDownTimestamp = mTouchDownTimestamp;
        long touchUpTimestamp = System.currentTimeMillis();
        if (((touchUpTimestamp - touchDownTimestamp) > mLongClickInterval) && mIsSingleTouch) {
            if (mCallback != null) {
                mCallback.onLongClicked();
            }
            flag = true;
        }
        return flag;
    }
    
    public boolean onTrackballEvent(MotionEvent event) {
        // Motion accumulates until it passes 2 in either direction, for example 0.8 three times
        // makes 2.4 and moves right. A total of exactly 2 or -2 triggers neither branch and is
        // still cleared.
        mTrackBallTotalX += event.getX();
        if (Math.abs(mTrackBallTotalX) < mTrackBallThreshold) {
            return true;
        }
        if (mTrackBallTotalX > mTrackBallThreshold) {
            onTrackBallRightMoved();
        } else if (mTrackBallTotalX < -mTrackBallThreshold) {
            onTrackBallLeftMoved();
        }
        mTrackBallTotalX = 0.0F;
        return true;
    }
    
    public void onTrackBallRightMoved() {
        // Follows the left-flick page order: with sDirectionRight, rolling right goes to the next
        // page. At either end nothing happens and no callback is made.
        if (mBitmap != null) {
            boolean isPageChanged = false;
            
            if ((mCurrentPageNum < mBitmapPaths.size()) &&
                (mDirection == sDirectionRight)) {
                mCurrentPageNum++;
                isPageChanged = true;
            } else if ((mCurrentPageNum > 1) &&
                       (mDirection == sDirectionLeft)) {
                mCurrentPageNum--;
                isPageChanged = true;
            }
            if (isPageChanged) {
                if (mCallback != null) {
                    mCallback.onPageFlicked();
                }
                // Bitmapを破棄し、次に表示するBitmapをロード
                unloadBitmap();
                loadBitmap();
                // 拡大縮小を初期化
                initializeScale();
                // コンテンツの位置を初期化
                mTranslateXFactor = 0.0F;
                mTranslateYFactor = 0.0F;
                drawBitmap();
            }
        }
    }
    
    public void onTrackBallLeftMoved() {
        // Follows the right-flick page order: with sDirectionRight, rolling left goes to the
        // previous page. At either end nothing happens.
        if (mBitmap != null) {
            boolean isPageChanged = false;
            
            if ((mCurrentPageNum > 1) &&
                (mDirection == sDirectionRight)) {
                mCurrentPageNum--;
                isPageChanged = true;
            } else if ((mCurrentPageNum < mBitmapPaths.size()) &&
                       (mDirection == sDirectionLeft)) {
                mCurrentPageNum++;
                isPageChanged = true;
            }
            
            if (isPageChanged) {
                if (mCallback != null) {
                    mCallback.onPageFlicked();
                }
                // Bitmapを破棄し、次に表示するBitmapをロード
                unloadBitmap();
                loadBitmap();
                // 拡大縮小を初期化
                initializeScale();
                // コンテンツの位置を初期化
                mTranslateXFactor = 0.0F;
                mTranslateYFactor = 0.0F;
                drawBitmap();
            }
        }
    }
    
    /**
     * A click needs the finger to end within 50 px of its start on both axes, with no second
     * finger and no long click during the touch.
     */
    boolean checkClick(float startX, float startY,
                       float endX, float endY) {
        boolean flag = false;
        if ((Math.abs(startX - endX) < mClickLength) &&
            (Math.abs(startY - endY) < mClickLength)) {
            if (mIsSingleTouch) {
                // 1本指のみの処理
                if (mCallback != null) {
                    mCallback.onClicked();
                }
                flag = true;
            }
        }
        return flag;
    }
    
    /**
     * Get rotated bitmap width.
     *
     * @return a rotated bitmap's width
     */
    int getRotatedBitmapWidth() {
        // Width as drawn: the bitmap's height at 90 and 270 degrees, its width otherwise.
        // Example: an 800x600 bitmap at 90 degrees gives 600.
        int bitmapHeight = mBitmap.getHeight();
        int bitmapWidth = mBitmap.getWidth();
        switch( mRotation ) {
        case sRotation90:
            bitmapWidth = bitmapHeight;
            break;
        case sRotation270:
            bitmapWidth = bitmapHeight;
            break;
        default:
        }
        return bitmapWidth;
    }
    
    /**
     * Get rotated bitmap height.
     *
     * @return a rotated bitmap's height
     */
    int getRotatedBitmapHeight() {
        // Mirror of getRotatedBitmapWidth: an 800x600 bitmap at 270 degrees gives 800.
        int bitmapHeight = mBitmap.getHeight();
        int bitmapWidth = mBitmap.getWidth();
        switch( mRotation ) {
        case sRotation90:
            bitmapHeight = bitmapWidth;
            break;
        case sRotation270:
            bitmapHeight = bitmapWidth;
            break;
        default:
        }
        return bitmapHeight;
    }

    public void setRotation(int rotation) {
        // The legacy path reads mRotation on each draw; mMatrix on the gesture path changes only
        // when initializeScale or initializeTranslation runs next.
        mRotation = rotation;
    }

    public int getBitmapRotation() {
        return mRotation;
    }

    public void setZoomEnable(boolean isEnable) {
        mIsZoomEnable = isEnable;
    }
    
    public boolean getZoomEnable() {
        return mIsZoomEnable;
    }

    public void setFlickEnable(boolean isFlickable) {
        mIsFlickEnable = isFlickable;
    }
    
    public boolean getFlickEnable() {
        return mIsFlickEnable;
    }
    
    public void changeBitmapPath(int pageNum, String bitmapPath) {
        // Out-of-range page numbers are ignored, and even the current page is not reloaded.
        if ((pageNum > 0) && (pageNum <= mBitmapPaths.size())) {
            mBitmapPaths.set(pageNum - 1, bitmapPath);
        }
    }
    
    /**
     * Cancels the long-tap timer once the finger has strayed more than 50 px from where it went
     * down. Because mIsWaitingTap is not restored, returning inside the radius does not restart
     * the timer. Returns true while the tap is still being waited on.
     */
    boolean checkLongTap(float startX, float startY,
                       float endX, float endY) {
        boolean retval = false;
        float xDiff = (startX - endX);
        float yDiff = (startY - endY);
        float distance = FloatMath.sqrt(xDiff * xDiff + yDiff * yDiff);
        if (distance > mTapThreshold) {
            // 規定の移動量を超えた
            mIsWaitingTap = false;
        }
        if (mIsWaitingTap == false) {
            // タイマーキャンセル
            if (mLongTapTimer != null) {
                mLongTapTimer.cancel();
                mLongTapTimer = null;
            }
        } else {
            // タイマー継続
            retval = true;
        }
        return retval;
    }
    
    public void setSmallLoadingMode(boolean isMode) {
        // Affects the next loadBitmap of an existing file, not the bitmap already shown.
        mIsSmallLoadingMode = isMode;
    }
    
    public boolean getSmallLoadingMode() {
        return mIsSmallLoadingMode;
    }
    
    public void setDitherMode(boolean isDither) {
        // mPaint draws the bitmap on both paths, so this applies from the next drawBitmap.
        mPaint.setDither(isDither);
    }
}
