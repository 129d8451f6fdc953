/*
 * Turns a stream of MotionEvents into higher-level callbacks on a GestureListener: touch down,
 * show press, long press, single and double tap, scroll, fling, two-finger scale and free-form
 * Gesture strokes. onTouchEvent first records every pointer's samples into a FingerTrackSet of
 * FingerTracks through addMovement, then drives a State machine whose transitions all go through
 * setState, which also cancels pending timed messages and resets scale and scroll flags. Timed
 * events are posted to a GestureHandler on the main looper, and each one rechecks the state before
 * firing. Enable flags, one preferred feature and one forced feature decide which interpretations
 * compete; in touchless mode with nothing forced, touches are only recorded, for drawGesture.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cyvevo.books.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * Instance fields hold the state of the current touch sequence; onTouchEvent and
 * GestureHandler.handleMessage both read and change them.
 */
public final class GestureDetector {

    /**
     * Interpretations that can be switched with setFeature, marked preferred or forced; NONE means
     * no preference or no forced mode.
     */
    enum Feature {
        NONE, LONG_PRESS, DOUBLE_TAP, SELECT_TXT, SCROLL, SCALE, GESTURE, TOUCHLESS
    }

    /**
     * DOWN_SINGLE is one finger down before the tap timeout, DOWN_SHOWN is after show press fired,
     * DOWN_UP_SINGLE is a released tap waiting for a second tap, DOWN_MOVE_SINGLE is a moved
     * finger or a forced scroll, DOWN_MULTI follows a second finger, SCALING is a confirmed pinch,
     * and CANCEL ignores input until the next ACTION_UP resets to IDLE.
     */
    enum State {
        STATE_IDLE, STATE_DOWN_SINGLE, STATE_DOWN_SHOWN, STATE_DOWN_UP_SINGLE, STATE_DOWN_MOVE_SINGLE, STATE_DOWN_MULTI, STATE_SCALING, STATE_GESTURING, STATE_CANCEL
    }

    private static final String TAG = "gestures";

    /**
     * Timeouts are milliseconds from ViewConfiguration, clamped in the constructor; the slops and
     * fling velocities are pixels already scaled for the display.
     */
    private final int LONGPRESS_TIMEOUT;
    private final int TAP_TIMEOUT;
    private final int DOUBLE_TAP_TIMEOUT;
    public final int TOUCH_SLOP;
    private final int DOUBLE_TAP_SLOP;
    private final int MIN_FLING_VELOCITY;
    private final int MAX_FLING_VELOCITY;

    private static final int MESSAGE_SHOW_PRESS = 1;
    private static final int MESSAGE_LONG_PRESS = 2;
    private static final int MESSAGE_DOUBLE_TAP = 3;
    private static final int MESSAGE_GESTURE = 4;

    /**
     * Size of each FingerTrack's ring buffer of recent samples, used for velocity and for the
     * current finger position.
     */
    private static final int NUM_PAST = 10;

    private static final int NUM_TRACK = 100;
    /**
     * A new sample opens a new ring slot only if it is more than MIN_AGE_MILLISECONDS newer or
     * more than 3 px away on an axis; computeCurrentVelocity ignores samples more than
     * MAX_AGE_MILLISECONDS older than the newest.
     */
    private static final int MIN_AGE_MILLISECONDS = 5;
    private static final int MAX_AGE_MILLISECONDS = 200;
    /**
     * Minimum time from the first scale finger's first sample before tryStartScaling commits to
     * STATE_SCALING: shortest when scaling is preferred, longest when gesturing competes with it.
     */
    private static final int MIN_SCALE_AGE_PREFEARED = 100;
    private static final int MIN_SCALE_AGE_NORMAL = 200;
    private static final int MIN_SCALE_AGE_COMPETITIVE = 300;

    private final Context context;

    private final Handler mHandler;
    private final GestureListener mListener;
    /**
     * Enable flags; the constructor sets all but touchless to true.
     */
    private boolean msIsLongpressEnabled;
    private boolean msIsDoubleTapEnabled;
    private boolean msIsSelectTxtEnabled;
    private boolean msIsScrollingEnabled;
    private boolean msIsScalingEnabled;
    private boolean msIsGesturingEnabled;
    private boolean msIsTouchlessEnabled;
    /**
     * The preferred feature only biases the scale and gesture decisions. A forced feature bypasses
     * tap and scroll detection, and setState puts it back to NONE on CANCEL and on leaving a
     * non-idle state for IDLE.
     */
    private Feature msPrefearedFeature = Feature.NONE;
    private Feature msForcedFeature = Feature.NONE;
    /**
     * Last single-finger position is NaN after an up or cancel, so the next move adds no jump; the
     * accumulators keep movement not yet reported as scroll, including sub-pixel remainders.
     */
    private float msLastMotionY;
    private float msLastMotionX;
    private float msAccumulatedMotionY;
    private float msAccumulatedMotionX;
    /**
     * Time of the first tap's release, compared with the next down in isConsideredDoubleTap.
     */
    private long msUpEventTime;
    /**
     * Position and time of the down that started the sequence; tap, press, scroll and fling
     * callbacks report it as their origin.
     */
    private int msDnEventX;
    private int msDnEventY;
    private long msDnEventTime;
    /**
     * True once onScrollStart returned true for this sequence; cleared on IDLE, CANCEL and
     * DOWN_UP_SINGLE.
     */
    private boolean scrollStarted;

    /**
     * sclDetecting is true while a pinch may still be recognised in DOWN_MULTI; sclScaleBegin is
     * true after onScaleBegin accepted, so onScaleEnd is still owed; a finger id of -1 means the
     * slot is unassigned.
     */
    private boolean sclDetecting;
    private boolean sclScaleBegin;
    private int sclFingerId0 = -1;
    private int sclFingerId1 = -1;

    private FingerTrackSet tracks = new FingerTrackSet();
    private State state;

    /**
     * Throws NullPointerException for a null listener. The handler uses the context's main looper,
     * so timed callbacks run on the main thread.
     */
    public GestureDetector(Context context, GestureListener listener) {
        this.context = context;

        mHandler = new GestureHandler(context);
        mListener = listener;

        if (mListener == null)
            throw new NullPointerException("OnGestureListener must not be null");

        msIsLongpressEnabled = true;
        msIsDoubleTapEnabled = true;
        msIsSelectTxtEnabled = true;
        msIsScrollingEnabled = true;
        msIsScalingEnabled = true;
        msIsGesturingEnabled = true;
        msPrefearedFeature = Feature.NONE;
        msForcedFeature = Feature.NONE;

        // Clamping keeps odd system values in range; a system tap timeout of 100 ms becomes 150,
        // one of 200 ms stays 200.
        LONGPRESS_TIMEOUT = clampToRange(300, 1000, ViewConfiguration.getLongPressTimeout());
        TAP_TIMEOUT = clampToRange(150, 250, ViewConfiguration.getTapTimeout());
        DOUBLE_TAP_TIMEOUT = clampToRange(250, 400, ViewConfiguration.getDoubleTapTimeout());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        TOUCH_SLOP = configuration.getScaledTouchSlop();
        DOUBLE_TAP_SLOP = configuration.getScaledDoubleTapSlop();
        // Doubled, so slow flicks fall below the floor and computeCurrentVelocity reports them as
        // zero.
        MIN_FLING_VELOCITY = configuration.getScaledMinimumFlingVelocity() * 2;
        MAX_FLING_VELOCITY = configuration.getScaledMaximumFlingVelocity();

        state = State.STATE_IDLE;
    }

    /**
     * Returns a new array of len elements holding the leading elements of arr; a longer source is
     * cut, a shorter one leaves default values at the end.
     */
    private static float[] copyOf(float[] arr, int len) {
        float[] tmp = new float[len];
        System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length));
        return tmp;
    }

    private static int[] copyOf(int[] arr, int len) {
        int[] tmp = new int[len];
        System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length));
        return tmp;
    }

    private static FingerTrack[] copyOf(FingerTrack[] arr, int len) {
        FingerTrack[] tmp = new FingerTrack[len];
        System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length));
        return tmp;
    }

    /**
     * Coordinates are truncated to int; null zeroes all three fields, as CANCEL does.
     */
    private void setOrigDownEvent(MotionEvent ev) {
        synchronized (GestureDetector.this) {
            if (ev != null) {
                msDnEventTime = ev.getDownTime();
                msDnEventX = (int) ev.getX();
                msDnEventY = (int) ev.getY();
            } else {
                msDnEventTime = 0;
                msDnEventX = 0;
                msDnEventY = 0;
            }
        }
    }

    /**
     * Each branch does the cleanup its target state needs, so state should change only through
     * here. IDLE clears tracks and scaling every time, but cancels messages, resets the forced
     * feature and calls onTouchIdle only when leaving a non-idle state, so repeated IDLE calls
     * stay quiet.
     */
    private void setState(State newState) {
        if (Log.V)
            Log.v(TAG, "change state: %s => %s", state, newState);
        if (newState == State.STATE_IDLE) {
            // clear moves the tracks into history, where drawGesture fades them out.
            tracks.clear();
            stopScaling(true);
            scrollStarted = false;
            if (state != State.STATE_IDLE) {
                mHandler.removeMessages(MESSAGE_SHOW_PRESS);
                mHandler.removeMessages(MESSAGE_LONG_PRESS);
                mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
                state = State.STATE_IDLE;
                msForcedFeature = Feature.NONE;
                mListener.onTouchIdle(this);
            }
        } else if (newState == State.STATE_CANCEL) {
            msForcedFeature = Feature.NONE;
            stopScaling(true);
            scrollStarted = false;
            mHandler.removeMessages(MESSAGE_SHOW_PRESS);
            mHandler.removeMessages(MESSAGE_LONG_PRESS);
            mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
            tracks.clear();

            setOrigDownEvent(null);
            msLastMotionY = msLastMotionX = Float.NaN;
            msAccumulatedMotionX = msAccumulatedMotionY = 0f;
            state = State.STATE_CANCEL;
        } else if (newState == State.STATE_DOWN_SINGLE) {
            stopScaling(true);
            state = State.STATE_DOWN_SINGLE;
        } else if (newState == State.STATE_DOWN_MULTI) {
            // Scale detection starts only when multi-touch grows out of a single-finger state.
            sclDetecting = (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN
                    || state == State.STATE_DOWN_MOVE_SINGLE);
            state = State.STATE_DOWN_MULTI;
        } else if (newState == State.STATE_DOWN_UP_SINGLE) {
            tracks.clear();
            stopScaling(true);
            scrollStarted = false;
            state = State.STATE_DOWN_UP_SINGLE;
        } else if (newState == State.STATE_DOWN_SHOWN) {
            // Show press has fired, so only its message and the double-tap wait go; the long-press
            // message stays scheduled.
            mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
            mHandler.removeMessages(MESSAGE_SHOW_PRESS);
            state = State.STATE_DOWN_SHOWN;
        } else if (newState == State.STATE_DOWN_MOVE_SINGLE) {
            // Movement rules out show press, long press and tap, so all three timers are dropped.
            mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
            mHandler.removeMessages(MESSAGE_SHOW_PRESS);
            mHandler.removeMessages(MESSAGE_LONG_PRESS);
            state = State.STATE_DOWN_MOVE_SINGLE;
        } else if (newState == State.STATE_SCALING) {
            // Detection is over once scaling is confirmed; the chosen finger ids stay set.
            sclDetecting = false;
            state = State.STATE_SCALING;
        } else {
            // States without a branch, such as STATE_GESTURING, are only logged and the state does
            // not change.
            Log.wtf(TAG, "unknown state: %s", newState);
        }
    }

    /**
     * Expects min ≤ max; for example (250, 400, 500) gives 400 and (250, 400, 300) gives 300.
     */
    private static int clampToRange(int min, int max, int val) {
        return val < min ? min : val > max ? max : val;
    }

    /**
     * NONE matches no case and changes nothing; the current touch sequence is not affected.
     */
    public void setFeature(Feature feature, boolean on) {
        switch (feature) {
            case LONG_PRESS:
                msIsLongpressEnabled = on;
                break;
            case DOUBLE_TAP:
                msIsDoubleTapEnabled = on;
                break;
            case SELECT_TXT:
                msIsSelectTxtEnabled = on;
                break;
            case SCROLL:
                msIsScrollingEnabled = on;
                break;
            case SCALE:
                msIsScalingEnabled = on;
                break;
            case GESTURE:
                msIsGesturingEnabled = on;
                break;
            case TOUCHLESS:
                msIsTouchlessEnabled = on;
                break;
        }
    }

    /**
     * NONE falls to the default branch and reports false.
     */
    public boolean isFeatureEnabled(Feature feature) {
        boolean enabled;
        switch (feature) {
            default:
                enabled = false;
                break;
            case LONG_PRESS:
                enabled = msIsLongpressEnabled;
                break;
            case DOUBLE_TAP:
                enabled = msIsDoubleTapEnabled;
                break;
            case SELECT_TXT:
                enabled = msIsSelectTxtEnabled;
                break;
            case SCROLL:
                enabled = msIsScrollingEnabled;
                break;
            case SCALE:
                enabled = msIsScalingEnabled;
                break;
            case GESTURE:
                enabled = msIsGesturingEnabled;
                break;
            case TOUCHLESS:
                enabled = msIsTouchlessEnabled;
                break;
        }
        return enabled;
    }

    /**
     * Also enables the feature; passing NONE clears the preference and enables nothing.
     */
    public void setFeaturePrefeared(Feature feature) {
        setFeature(feature, true);
        msPrefearedFeature = feature;
    }

    public Feature getFeaturePrefeared() {
        return msPrefearedFeature;
    }

    /**
     * Null counts as NONE. With cancel_current the sequence goes through CANCEL and then IDLE, so
     * timers, tracks and scaling are dropped and onTouchIdle fires; the feature is stored
     * afterwards because both resets put the forced feature back to NONE.
     */
    public void setFeatureForced(Feature feature, boolean cancel_current) {
        if (feature == null)
            feature = Feature.NONE;
        if (cancel_current) {
            setState(State.STATE_CANCEL);
            setState(State.STATE_IDLE);
        }
        msForcedFeature = feature;
    }

    public Feature getFeatureForced() {
        return msForcedFeature;
    }

    /**
     * A pressed single finger becomes a move, so no show press, long press or tap follows; a
     * released tap waiting for a second one is dropped without onSingleTap, because IDLE removes
     * the double-tap message.
     */
    public void cancelTap() {
        if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN)
            setState(State.STATE_DOWN_MOVE_SINGLE);
        else if (state == State.STATE_DOWN_UP_SINGLE)
            setState(State.STATE_IDLE);
    }

    /**
     * Same transitions as cancelTap.
     */
    public void cancelSwipe() {
        if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN)
            setState(State.STATE_DOWN_MOVE_SINGLE);
        else if (state == State.STATE_DOWN_UP_SINGLE)
            setState(State.STATE_IDLE);
    }

    /**
     * Wraps once into [-180, 180] for inputs within [-540, 540]; for example 270 becomes -90 and
     * -200 becomes 160.
     */
    private int normalizeAngle(int angle) {
        if (angle < -180)
            angle += 360;
        if (angle > 180)
            angle -= 360;
        return angle;
    }

    /**
     * onScaleEnd fires only if onScaleBegin had been accepted; callers pass abort false when a
     * confirmed scale ends through up or cancel, and true when detection is abandoned.
     */
    private void stopScaling(boolean abort) {
        sclDetecting = false;
        sclFingerId0 = sclFingerId1 = -1;
        if (sclScaleBegin) {
            sclScaleBegin = false;
            mListener.onScaleEnd(this, abort);
        }
    }

    /**
     * Throws unless in DOWN_MULTI with detection on. It checks features, requires every tracked
     * finger to be present, picks the first pair of tracks that has moved, lets onScaleBegin
     * accept it, then waits for a minimum age before entering STATE_SCALING. Returning without
     * stopScaling leaves detection on, so the next move tries again.
     */
    private void tryStartScaling(MotionEvent ev) {
        if (state != State.STATE_DOWN_MULTI || !sclDetecting)
            throw new IllegalStateException();

        // If scaling is disabled and not forced, detection stays on but does nothing; another
        // forced feature ends it.
        if (msForcedFeature != Feature.SCALE) {
            if (!msIsScalingEnabled)
                return;
            if (msForcedFeature != Feature.NONE) {
                if (Log.V)
                    Log.v(TAG, "try scaling: giveup 1");
                stopScaling(true);
                return;
            }
        }

        if (Log.V)
            Log.v(TAG, "try scaling: detecting=" + sclDetecting + "; begin=" + sclScaleBegin + "; pointers=" + ev.getPointerCount());

        if (!sclDetecting || ev.getPointerCount() < 2)
            return;
        // A non-zero backupCount means a finger tracked earlier in this sequence is missing from
        // this event, so a pinch is refused unless scaling is forced.
        if (tracks.backupCount != 0 || tracks.aliveCount < 2) {
            if (Log.V)
                Log.v(TAG, "try scaling: giveup 2");
            if (msForcedFeature != Feature.SCALE)
                stopScaling(true);
            return;
        }

        // Ids chosen on an earlier move are resolved again, and an id whose track has gone is
        // reset to -1.
        FingerTrack tr0 = null, tr1 = null;
        if (sclFingerId0 >= 0) {
            tr0 = tracks.find(sclFingerId0);
            if (tr0 == null)
                sclFingerId0 = -1;
        }
        if (sclFingerId1 >= 0) {
            tr1 = tracks.find(sclFingerId1);
            if (tr1 == null)
                sclFingerId1 = -1;
        }
        // Pairs are tried in array order. If any pair's combined path exceeds 8 × TOUCH_SLOP the
        // attempt is abandoned, and pairs where neither finger has moved TOUCH_SLOP are skipped.
        // With a slop of 16, paths of 10 and 20 qualify, 10 and 10 are skipped, and 70 and 60 (130
        // > 128) abort.
        if (!sclScaleBegin || tr0 == null || tr1 == null) {
            int ti0, ti1;
            pairs:
            for (ti0 = 0; ti0 < tracks.aliveCount; ++ti0) {
                for (ti1 = ti0 + 1; ti1 < tracks.aliveCount; ++ti1) {
                    tr0 = tracks.arr[ti0];
                    tr1 = tracks.arr[ti1];
                    if (Log.V)
                        Log.v(TAG, "try scaling: track length: " + (int) tr0.trackPathLength + " & " + (int) tr1.trackPathLength);
                    if (tr0.trackPathLength + tr1.trackPathLength > 8 * TOUCH_SLOP) {
                        if (Log.V)
                            Log.v(TAG, "try scaling: giveup 3");
                        stopScaling(true);
                        return;
                    }
                    if (tr0.trackPathLength < TOUCH_SLOP && tr1.trackPathLength < TOUCH_SLOP)
                        continue;
                    if (Log.V)
                        Log.v(TAG, "try scaling: scale fingers IDs " + sclFingerId0 + " & " + sclFingerId1);
                    boolean on;
                    // pastIndex is the newest ring slot, so the listener gets each finger's latest
                    // accepted position.
                    on = mListener.onScaleBegin(this, tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex], tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
                    if (!on) {
                        if (Log.V)
                            Log.v(TAG, "try scaling: giveup 4");
                        stopScaling(true);
                        return;
                    }
                    sclFingerId0 = tr0.id;
                    sclFingerId1 = tr1.id;
                    sclScaleBegin = true;
                    if (Log.V)
                        Log.v(TAG, "try scaling: scale begin with IDs " + sclFingerId0 + " & " + sclFingerId1);
                    break pairs;
                }
            }
            // No pair qualified yet; a later move tries again.
            if (!sclScaleBegin || tr0 == null || tr1 == null)
                return;
        }

        // Forced scaling enters STATE_SCALING at once, without the minimum-age wait.
        if (msForcedFeature == Feature.SCALE) {
            if (Log.V)
                Log.v(TAG, "try scaling: start sure scaling because of mode (" + msForcedFeature + ")");
            setState(State.STATE_SCALING);
        }

        // Scaling counts as preferred when chosen explicitly, or when nothing is preferred and
        // gesturing cannot compete because it is disabled and not forced.
        boolean isPrefeared = msPrefearedFeature == Feature.SCALE
                || ((msPrefearedFeature == Feature.NONE) && !msIsGesturingEnabled && msForcedFeature != Feature.GESTURE);

        if (Log.V)
            Log.v(TAG, "try scaling: scaling is prefeared: " + isPrefeared);

        // prevent scale on touch with too small delay after touch down
        int elapsed_time = (int) (ev.getEventTime() - tr0.startTime);
        // With no preference and gesturing enabled the wait is 300 ms; if tr0 began at 1000 ms, a
        // move at 1250 ms returns (250 < 300) and one at 1310 ms starts scaling.
        int min_scale_age = msPrefearedFeature == Feature.SCALE
                ? MIN_SCALE_AGE_PREFEARED
                : isPrefeared ? MIN_SCALE_AGE_NORMAL : MIN_SCALE_AGE_COMPETITIVE;

        if (elapsed_time < min_scale_age) {
            if (Log.V)
                Log.v(TAG, "try scaling: elapsed " + elapsed_time + " < " + min_scale_age + " (min time)");
            return;
        }

        if (Log.V)
            Log.v(TAG, "try scaling: start sure scaling");
        setState(State.STATE_SCALING);
    }

    /**
     * Compares squared distances to avoid a square root; with a slop of 8, an offset of (5, 6)
     * gives 61 < 64, which is inside.
     */
    private boolean insideScaleTouchSlop(float x, float y, FingerTrack ft) {
        float dx = x - ft.startX, dy = y - ft.startY;
        float dist = dx * dx + dy * dy;
        return (dist < (float) TOUCH_SLOP * (float) TOUCH_SLOP);
    }

    /**
     * start, next and finish run over the pointers in index order, so afterwards
     * arr[0..aliveCount) holds the tracks present in this event and tracks missing from it count
     * as backup. After a track's first point, samples within TOUCH_SLOP of its start are dropped,
     * so jitter adds no path length and the reported position stays at the start until the finger
     * leaves that circle.
     */
    private void addMovement(MotionEvent ev) {
        // Cancel, and up in touchless mode, clear instead of adding; the finished strokes move
        // into history for fading.
        if ((ev.getAction() & 0xff) == MotionEvent.ACTION_CANCEL) {
            tracks.clear();
        } else if (msIsTouchlessEnabled && (ev.getAction() & 0xff) == MotionEvent.ACTION_UP) {
            tracks.clear();
        } else {
            int historySize = ev.getHistorySize();
            final int pointerCount = ev.getPointerCount();
            tracks.start();
            for (int i = 0; i < pointerCount; i++) {
                // next also moves this pointer's track to slot i of the array.
                FingerTrack ft = tracks.next(ev.getPointerId(i));
                for (int j = 0; j < historySize; j++) {
                    float x = ev.getHistoricalX(i, j);
                    float y = ev.getHistoricalY(i, j);
                    if (ft.trackSize != 0 && insideScaleTouchSlop(x, y, ft))
                        continue;
                    ft.addPoint(x, y, ev.getHistoricalEventTime(j), false);
                }
                float x = ev.getX(i);
                float y = ev.getY(i);
                if (ft.trackSize != 0 && insideScaleTouchSlop(x, y, ft))
                    continue;
                // force keeps the newest sample even within 5 ms and 3 px of the previous one, by
                // overwriting the newest ring slot.
                ft.addPoint(x, y, ev.getEventTime(), true);
            }
            tracks.finish();
        }
    }

    /**
     * Uses only tracks.arr[0]. It walks back from the newest ring sample while samples are within
     * 200 ms of it, and drops the newest when more than 3 were found. It then averages velocities
     * from the oldest kept sample to each later one, scaled by units (1000 gives px/s). Samples at
     * 0, 10 and 20 ms with x at 0, 10 and 30 give 1000 and 1500, averaged to 1250.
     */
    private FingerTrack computeCurrentVelocity(int units) {
        FingerTrack pointer = tracks.arr[0];
        int[] pastTime = pointer.pastTime;
        int oldestTouchIndex = pointer.pastIndex;
        int numTouches = 1;
        int minTime = pastTime[pointer.pastIndex] - MAX_AGE_MILLISECONDS;
        for (; numTouches < NUM_PAST; numTouches++) {
            // Steps one slot back around the ring; slots never written hold Integer.MIN_VALUE and
            // stop the walk.
            int nextOldestTouchIndex = (oldestTouchIndex + NUM_PAST - 1) % NUM_PAST;
            long nextOldestTime = pastTime[nextOldestTouchIndex];
            if (nextOldestTime < minTime)
                break;
            oldestTouchIndex = nextOldestTouchIndex;
        }
        if (numTouches > 3)
            numTouches--;

        float[] pastX = pointer.pastX, pastY = pointer.pastY;
        float oldestX = pastX[oldestTouchIndex], oldestY = pastY[oldestTouchIndex];
        int oldestTime = pastTime[oldestTouchIndex];
        float accumX = 0;
        float accumY = 0;
        for (int i = 1; i < numTouches; i++) {
            int touchIndex = (oldestTouchIndex + i) % NUM_PAST;
            int duration = pastTime[touchIndex] - oldestTime;
            if (duration == 0)
                continue;
            float delta = pastX[touchIndex] - oldestX;
            float velocity = (delta / duration) * units;
            // Each new estimate is averaged with the running value, so later samples weigh more
            // than earlier ones.
            accumX = (accumX == 0) ? velocity : (accumX + velocity) * .5f;

            delta = pastY[touchIndex] - oldestY;
            velocity = (delta / duration) * units;
            accumY = (accumY == 0) ? velocity : (accumY + velocity) * .5f;
        }
        // Results above the maximum are capped with their sign kept, and those below the doubled
        // minimum become zero, which the ACTION_UP handling treats as no fling.
        if (Math.abs(accumX) > MAX_FLING_VELOCITY)
            accumX = MAX_FLING_VELOCITY * Math.signum(accumX);
        else if (Math.abs(accumX) < MIN_FLING_VELOCITY)
            accumX = 0f;
        if (Math.abs(accumY) > MAX_FLING_VELOCITY)
            accumY = MAX_FLING_VELOCITY * Math.signum(accumY);
        else if (Math.abs(accumY) < MIN_FLING_VELOCITY)
            accumY = 0f;
        pointer.xVelocity = accumX;
        pointer.yVelocity = accumY;
        return pointer;
    }

    /**
     * Runs when gesturing is forced, or when it is enabled and nothing else is forced. It gathers
     * alive and backup tracks, rejects input whose longest path is under 2 × DOUBLE_TAP_SLOP,
     * orders strokes by start time and, unless GESTURE is preferred or forced, rejects input where
     * every track is a thin one-way stroke. The Gesture reaches onGesturePerformed later, through
     * the handler, not inside this call.
     */
    private boolean tryDetectGesture() {
        if (msForcedFeature != Feature.GESTURE && (!msIsGesturingEnabled || msForcedFeature != Feature.NONE))
            return false;

        if (tracks.aliveCount + tracks.backupCount == 0)
            return false;

        float maxPathLength = 0;
        RectF maxTrackRect = null;
        ArrayList<FingerTrack> tracksList = new ArrayList<FingerTrack>(tracks.aliveCount + tracks.backupCount);
        int i;
        for (i = 0; i < tracks.arr.length; ++i) {
            FingerTrack tr = tracks.arr[i];
            if (tr == null)
                continue;
            tracksList.add(tr);
            maxPathLength = Math.max(maxPathLength, tr.trackPathLength);
            if (maxTrackRect == null || maxTrackRect.width() * maxTrackRect.height() > tr.trackRect.width() * tr.trackRect.height())
                maxTrackRect = tr.trackRect;
        }

        // With a DOUBLE_TAP_SLOP of 100, some track must have travelled at least 200 px.
        if (maxPathLength < 2 * DOUBLE_TAP_SLOP)
            return false;

        Collections.sort(tracksList);

        // Check for monotonic: compute inertia, orientation

        float min_inertia = 1000f;
        // is_monotonic stays true only while each track checked is monotonic; after the first
        // failure the remaining tracks skip computeOrientation, and min_inertia keeps the smallest
        // eigenvalue ratio.
        boolean check_inertia = (msPrefearedFeature != Feature.GESTURE && msForcedFeature != Feature.GESTURE);
        boolean is_monotonic = true;
        Gesture gesture = new Gesture();
        for (FingerTrack tr : tracksList) {
            if (check_inertia && is_monotonic) {
                tr.computeOrientation();
                min_inertia = Math.min(min_inertia, tr.obbInertia);
                if (!tr.obbMonotonic)
                    is_monotonic = false;
            }
            ArrayList<GesturePoint> points = new ArrayList<GesturePoint>(tr.trackSize);
            for (i = 0; i < tr.trackSize; ++i)
                points.add(new GesturePoint(tr.trackX[i], tr.trackY[i], tr.trackTime[i] + tr.startTime));
            gesture.addStroke(new GestureStroke(points));
        }
        if (check_inertia) {
            if (Log.V)
                Log.v(TAG, "is_monotonic: " + is_monotonic + "; inertia: " + min_inertia);
            // Thin straight strokes, such as one with an inertia ratio of 80, are left to scroll
            // and fling and are not reported as gestures.
            if (is_monotonic && min_inertia > 50f)
                return false;
        } else {
            if (Log.V)
                Log.v(TAG, "is_monotonic: not checking; features: preferred " + msPrefearedFeature + " / forced " + msForcedFeature);
        }

        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GESTURE, gesture));
        return true;
    }

    /**
     * Draws the live tracks, then the recently finished ones from history with fading alpha. It
     * returns whether anything was drawn, which stays true while a stroke is still fading. The
     * stroke width is given in millimetres and converted to pixels here.
     */
    public boolean drawGesture(DrawWrapper drawer) {
        if (!msIsTouchlessEnabled && !msIsGesturingEnabled && msForcedFeature != Feature.GESTURE)
            return false;
        boolean drewAny = false;

        int color = 0xffffff00;
        float width = 0.5f;
        // The colours are ARGB ints with alpha in the top byte; a forced gesture gets a different
        // colour and a thicker stroke.
        if (msForcedFeature == Feature.GESTURE) {
            color = 0xffd80015;
            width = 1.5f;
        }
        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, width, context.getResources().getDisplayMetrics());

        for (FingerTrack ft : tracks.arr) {
            if (ft == null)
                continue;
            drewAny = true;
            drawer.drawStroke(ft.trackSize, ft.trackX, ft.trackY, color, width);
        }

        long now = SystemClock.uptimeMillis();
        for (int i = 0x0; i < tracks.history.size(); ++i) {
            FingerTrack ft = tracks.history.get(i);
            // History entries expire 750 ms after clear stamped them; the index steps back after a
            // removal so the next entry is not skipped.
            if (ft == null || ft.startTime + 750 < now) {
                tracks.history.remove(i);
                --i;
            } else {
                drewAny = true;
                // Alpha falls linearly with age; at 375 ms it is (1 − 0.5) × 255 = 127. It never
                // drops below 1, and the mask replaces the previous stroke's alpha rather than
                // combining with it.
                int alpha = (int) ((1.0f - (float) (now - ft.startTime) / 750f) * 255f);
                if (alpha > 255)
                    alpha = 255;
                if (alpha < 1)
                    alpha = 1;
                color = (color & 0xffffff) | (alpha << 24);
                drawer.drawStroke(ft.trackSize, ft.trackX, ft.trackY, color, width);
            }
        }

        return drewAny;
    }

    /**
     * Pulls the pointer index out of the packed action bits, the same value
     * MotionEvent.getActionIndex returns.
     */
    @SuppressLint("InlinedApi")
    private int getActionIndex(MotionEvent ev) {
        return (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    /**
     * Returns true when a listener consumed the event or a tap or scroll sequence claimed it.
     * addMovement runs first so the tracks include this event; it is skipped in CANCEL, so a
     * cancelled sequence records nothing until it is reset.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        int action = ev.getAction();

        if (state != State.STATE_CANCEL)
            addMovement(ev);

        // Touchless mode with nothing forced only records tracks for drawing.
        if (msIsTouchlessEnabled && msForcedFeature == Feature.NONE)
            return handled;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                if (state == State.STATE_CANCEL)
                    break;

                if (state == State.STATE_DOWN_MULTI && sclDetecting)
                    tryStartScaling(ev);

                // While scaling, or after onScaleBegin accepted but before the minimum age, moves
                // only report onScale for the two chosen fingers, and scroll handling is skipped.
                if (state == State.STATE_SCALING || sclDetecting) {
                    if (ev.getPointerCount() >= 2 && sclFingerId0 >= 0 && sclFingerId1 >= 0) {
                        FingerTrack tr0 = null, tr1 = null;
                        for (int i = 0; i < tracks.aliveCount; ++i) {
                            FingerTrack ft = tracks.arr[i];
                            if (ft.id == sclFingerId0)
                                tr0 = ft;
                            if (ft.id == sclFingerId1)
                                tr1 = ft;
                        }
                        if (tr0 != null && tr1 != null)
                            mListener.onScale(this, tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex], tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
                    }
                    break;
                }

                // Only single-finger states accumulate movement; the NaN check skips the delta on
                // the first move after positions were reset.
                if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN || state == State.STATE_DOWN_MOVE_SINGLE) {
                    if (!Float.isNaN(msLastMotionY) && !Float.isNaN(msLastMotionX)) {
                        msAccumulatedMotionX += ev.getX() - msLastMotionX;
                        msAccumulatedMotionY += ev.getY() - msLastMotionY;
                    }
                    msLastMotionY = ev.getY();
                    msLastMotionX = ev.getX();
                } else
                    break;

                // Truncation leaves the fractional part in the accumulators, because only the
                // reported int part is subtracted; 3.7 px reports 3 and keeps 0.7.
                int scrollX = (int) msAccumulatedMotionX;
                int scrollY = (int) msAccumulatedMotionY;

                // A scroll starts once the accumulated movement passes TOUCH_SLOP; with a slop of
                // 8, (6, 6) gives 72 > 64. The state moves to DOWN_MOVE_SINGLE even if the
                // listener refuses or another feature is forced, which ends tap and long-press
                // detection.
                if (!scrollStarted) {
                    int distance = scrollX * scrollX + scrollY * scrollY;
                    if (distance > TOUCH_SLOP * TOUCH_SLOP) {
                        if (msForcedFeature == Feature.NONE || msForcedFeature == Feature.SCROLL || msForcedFeature == Feature.SELECT_TXT) {
                            scrollStarted = mListener.onScrollStart(this, msDnEventX, msDnEventY, scrollX, scrollY);
                            // The listener may reset the detector inside onScrollStart, for
                            // example through setFeatureForced with cancel_current, so the event
                            // is claimed and nothing more is done.
                            if (state == State.STATE_CANCEL || state == State.STATE_IDLE) {
                                handled = true;
                                break;
                            }
                            handled = scrollStarted;
                        }
                        setState(State.STATE_DOWN_MOVE_SINGLE);
                    }
                }

                if (scrollStarted) {
                    if (scrollX != 0 || scrollY != 0) {
                        // Reports the origin, the current position and the int delta since the
                        // last report.
                        mListener.onScroll(this, msDnEventX, msDnEventY, (int) msLastMotionX, (int) msLastMotionY, scrollX, scrollY);
                        msAccumulatedMotionX -= scrollX;
                        msAccumulatedMotionY -= scrollY;
                    }
                    handled = true;
                    break;
                }

                break;
            }

            // All timers are cancelled first. A second down within DOUBLE_TAP_TIMEOUT and
            // DOUBLE_TAP_SLOP of the first tap gives onDoubleTap and CANCEL, so the rest of that
            // press is ignored until its up. Otherwise the pending first tap is reported now, the
            // detector is reset, and this down is recorded again because the reset cleared the
            // tracks built at the top.
            case MotionEvent.ACTION_DOWN: {
                mHandler.removeMessages(MESSAGE_SHOW_PRESS);
                mHandler.removeMessages(MESSAGE_LONG_PRESS);
                mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
                if (msIsDoubleTapEnabled) {
                    if (state == State.STATE_DOWN_UP_SINGLE) {
                        boolean is_dbltap = isConsideredDoubleTap(ev);
                        if (is_dbltap) {
                            handled |= mListener.onDoubleTap(this, msDnEventX, msDnEventY);
                            setState(State.STATE_CANCEL);
                        } else {
                            mListener.onSingleTap(this, msDnEventX, msDnEventY);
                            setState(State.STATE_IDLE);
                            addMovement(ev);
                        }
                    }
                }
                // Fires after TAP_TIMEOUT + LONGPRESS_TIMEOUT, for example 150 + 500 = 650 ms, and
                // acts only if the state is then DOWN_SHOWN.
                if (msIsLongpressEnabled && state == State.STATE_IDLE)
                    mHandler.sendEmptyMessageDelayed(MESSAGE_LONG_PRESS, TAP_TIMEOUT + LONGPRESS_TIMEOUT);
                if (state == State.STATE_IDLE) {
                    msLastMotionY = ev.getY();
                    msLastMotionX = ev.getX();
                    msAccumulatedMotionY = msAccumulatedMotionX = 0f;
                    setOrigDownEvent(ev);
                    // A forced scroll or text selection starts scrolling at the down point with a
                    // zero delta and skips tap detection.
                    if (msForcedFeature == Feature.SCROLL || msForcedFeature == Feature.SELECT_TXT) {
                        scrollStarted = mListener.onScrollStart(this, msDnEventX, msDnEventY, 0, 0);
                        setState(State.STATE_DOWN_MOVE_SINGLE);
                        handled = scrollStarted;
                    } else {
                        setState(State.STATE_DOWN_SINGLE);
                        // Posted at an absolute uptime: the down time plus TAP_TIMEOUT.
                        mHandler.sendEmptyMessageAtTime(MESSAGE_SHOW_PRESS, ev.getDownTime() + TAP_TIMEOUT);
                    }
                    handled |= mListener.onTouchDown(this, (int) msLastMotionX, (int) msLastMotionY);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A confirmed scale ends with abort false, anything else with abort true.
                if (state == State.STATE_SCALING)
                    stopScaling(false);
                else
                    stopScaling(true);
                setState(State.STATE_CANCEL);
                break;
            case MotionEvent.ACTION_UP:
                mHandler.removeMessages(MESSAGE_SHOW_PRESS);
                mHandler.removeMessages(MESSAGE_LONG_PRESS);

                msLastMotionX = Float.NaN;
                msLastMotionY = Float.NaN;
                msAccumulatedMotionY = msAccumulatedMotionX = 0f;

                // A shown press counts as a tap only if released before TAP_TIMEOUT + 2/3 ×
                // LONGPRESS_TIMEOUT after down; with 150 and 500 that is 150 + 333 = 483 ms.
                if (state == State.STATE_DOWN_SHOWN) {
                    mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
                    if (msDnEventTime + TAP_TIMEOUT + (LONGPRESS_TIMEOUT * 2 / 3) > ev.getEventTime())
                        mListener.onSingleTap(this, msDnEventX, msDnEventY);
                    handled = true;
                    setState(State.STATE_IDLE);
                } else if (state == State.STATE_DOWN_SINGLE) {
                    // With a forced feature no tap is reported; with double tap disabled the tap
                    // is reported at once; otherwise the handler reports it after
                    // DOUBLE_TAP_TIMEOUT unless a second down arrives first.
                    if (msForcedFeature != Feature.NONE) {
                        handled = true;
                        setState(State.STATE_IDLE);
                    } else if (!msIsDoubleTapEnabled) {
                        handled = mListener.onSingleTap(this, msDnEventX, msDnEventY);
                        setState(State.STATE_IDLE);
                    } else {
                        setState(State.STATE_DOWN_UP_SINGLE);
                        msUpEventTime = ev.getEventTime();
                        mHandler.sendEmptyMessageDelayed(MESSAGE_DOUBLE_TAP, DOUBLE_TAP_TIMEOUT);
                    }
                } else if (state == State.STATE_DOWN_MOVE_SINGLE || state == State.STATE_DOWN_MULTI) {
                    // Gesture recognition comes first. A fling is reported only with nothing
                    // forced, no gesture, exactly one finger and no lifted ones, so arr[0] is that
                    // finger. Then any scroll is ended.
                    boolean gestured = msForcedFeature == Feature.NONE && tryDetectGesture();
                    if (msForcedFeature == Feature.NONE && !gestured && tracks.aliveCount == 1 && tracks.backupCount == 0) {
                        FingerTrack tr = computeCurrentVelocity(1000);
                        if (tr.xVelocity != 0 || tr.yVelocity != 0) {
                            handled |= mListener.onFling(this, msDnEventX, msDnEventY, (int) ev.getX(), (int) ev.getY(), tr.xVelocity, tr.yVelocity);
                        }
                    }
                    if (scrollStarted || msForcedFeature == Feature.SCROLL || msForcedFeature == Feature.SELECT_TXT)
                        handled |= mListener.onScrollEnd(this, msDnEventX, msDnEventY, (int) ev.getX(), (int) ev.getY());
                    // When GESTURE is forced the first attempt is skipped, so forced gestures are
                    // detected here, unless the scroll end claimed the event.
                    if (!handled && !gestured)
                        tryDetectGesture();
                    setState(State.STATE_IDLE);
                } else if (state == State.STATE_SCALING) {
                    stopScaling(false);
                    setState(State.STATE_IDLE);
                } else {
                    // Covers CANCEL and IDLE; this is how a cancelled sequence returns to IDLE at
                    // its final up.
                    tryDetectGesture();
                    setState(State.STATE_IDLE);
                }

                break;
            // While scaling, a new finger that arrives with exactly two pointers fills a free id
            // slot. Once both tracks exist, onScaleBegin is called again and its result is
            // ignored; the track for the new finger was already made by addMovement.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (state == State.STATE_SCALING) {
                    if (ev.getPointerCount() == 2) {
                        int id = ev.getPointerId(getActionIndex(ev));
                        if (sclFingerId0 < 0)
                            sclFingerId0 = id;
                        else if (sclFingerId1 < 0)
                            sclFingerId1 = id;
                        FingerTrack tr0 = null, tr1 = null;
                        for (int i = 0; i < tracks.aliveCount; ++i) {
                            FingerTrack ft = tracks.arr[i];
                            if (ft.id == sclFingerId0)
                                tr0 = ft;
                            if (ft.id == sclFingerId1)
                                tr1 = ft;
                        }
                        if (tr0 != null && tr1 != null) {
                            mListener.onScaleBegin(this, tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex], tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
                        }
                    }
                    break;
                }

                // Other states (IDLE, DOWN_UP_SINGLE, CANCEL) ignore the extra finger.
                if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN || state == State.STATE_DOWN_MOVE_SINGLE)
                    setState(State.STATE_DOWN_MULTI);

                if (state == State.STATE_DOWN_MULTI && sclDetecting)
                    tryStartScaling(ev);

                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting a scale finger frees its slot; scaling continues, but onScale stops
                // until a new finger fills the slot.
                if (state == State.STATE_SCALING) {
                    int id = ev.getPointerId(getActionIndex(ev));
                    if (sclFingerId0 == id) {
                        sclFingerId0 = -1;
                        break;
                    }
                    if (sclFingerId1 == id) {
                        sclFingerId1 = -1;
                        break;
                    }
                    break;
                }

                // In DOWN_MULTI, lifting any finger ends scale detection, so later moves are
                // handled as neither scale nor scroll until the sequence ends.
                if (state == State.STATE_DOWN_MULTI) {
                    stopScaling(true);
                    msLastMotionY = msLastMotionX = Float.NaN;
                }
                break;
            }
        }

        return handled;
    }

    /**
     * Measures from the first tap's up time and down position; with a slop of 100, a second down
     * 60 and 70 px away gives 3600 + 4900 = 8500 < 10000, a double tap.
     */
    private boolean isConsideredDoubleTap(MotionEvent secondDown) {
        boolean result;

        if (secondDown.getEventTime() - msUpEventTime <= DOUBLE_TAP_TIMEOUT) { // whether taps are at most DOUBLE_TAP_TIMEOUT apart
            // and whether two taps are within the DOUBLE_TAP_SLOP bounds
            int deltaX = msDnEventX - (int) secondDown.getX();
            int deltaY = msDnEventY - (int) secondDown.getY();
            result = (deltaX * deltaX + deltaY * deltaY < DOUBLE_TAP_SLOP * DOUBLE_TAP_SLOP);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Each timed message rechecks the state, because the sequence may have moved on since it was
     * posted.
     */
    @SuppressLint("HandlerLeak")
    private class GestureHandler extends Handler {
        GestureHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_PRESS:
                    if (state == State.STATE_DOWN_SINGLE) {
                        mListener.onShowPress(GestureDetector.this, msDnEventX, msDnEventY);
                        setState(State.STATE_DOWN_SHOWN);
                    }
                    break;
                case MESSAGE_LONG_PRESS:
                    // A long press needs a shown press that has not moved. Only if the listener
                    // returns true does the sequence cancel, so no tap follows on release;
                    // otherwise it stays DOWN_SHOWN.
                    if (state == State.STATE_DOWN_SHOWN)
                        if (mListener.onLongPress(GestureDetector.this, msDnEventX, msDnEventY))
                            setState(State.STATE_CANCEL);
                    break;
                case MESSAGE_DOUBLE_TAP:
                    // No second down arrived in time, so the first tap is confirmed as a single
                    // tap.
                    if (state == State.STATE_DOWN_UP_SINGLE) {
                        mListener.onSingleTap(GestureDetector.this, msDnEventX, msDnEventY);
                        setState(State.STATE_IDLE);
                    }
                    break;
                case MESSAGE_GESTURE:
                    mListener.onGesturePerformed((Gesture) msg.obj);
                    break;
            }
        }
    }

    /**
     * arr holds the alive tracks in [0, aliveCount), the backup tracks right after them, and nulls
     * after that. history keeps cleared tracks for fading, and only drawGesture trims it.
     */
    static final class FingerTrackSet {
        FingerTrack[] arr = new FingerTrack[10];
        Vector<FingerTrack> history = new Vector<FingerTrack>(10);
        int aliveCount;
        int backupCount;
        int iter;

        /**
         * Call order per event: start once, next once per pointer in index order, then finish.
         */
        void start() {
            iter = -1;
        }

        FingerTrack find(int id) {
            for (FingerTrack tr : arr)
                if (tr != null && tr.id == id)
                    return tr;
            return null;
        }

        /**
         * Searches only the alive region from the cursor and swaps a match into slot iter.
         * Otherwise a new track is inserted at iter, shifting later entries, backup ones included,
         * right by one, and the array grows by 4 when full. So a reused id that was in backup gets
         * a new track.
         */
        FingerTrack next(int id) {
            ++iter;
            for (int j = iter; j < aliveCount; ++j) {
                FingerTrack tr = arr[j];
                if (tr.id == id) {
                    if (j != iter) {
                        FingerTrack tmp = arr[iter];
                        arr[iter] = tr;
                        arr[j] = tmp;
                    }
                    return tr;
                }
            }
            FingerTrack tr = new FingerTrack(id);
            if (arr.length <= aliveCount + backupCount)
                arr = copyOf(arr, arr.length + 4);
            for (int j = arr.length - 1; j > iter; --j)
                arr[j] = arr[j - 1];
            arr[iter] = tr;
            ++aliveCount;
            return tr;
        }

        /**
         * Alive tracks not visited in this event become backup. With alive ids [0, 1] and an event
         * holding only id 1, next(1) swaps it to slot 0 and finish leaves aliveCount 1 and
         * backupCount 1.
         */
        void finish() {
            ++iter;
            if (aliveCount > iter) {
                backupCount += aliveCount - iter;
                aliveCount = iter;
            }
        }

        /**
         * Overwrites each track's startTime with the current uptime, so the fade in drawGesture
         * counts from the moment the track was cleared.
         */
        void clear() {
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i] != null) {
                    arr[i].startTime = SystemClock.uptimeMillis();
                    history.add(arr[i]);
                    arr[i] = null;
                }
            }
            aliveCount = backupCount = 0;
        }
    }

    /**
     * Keeps two histories of one pointer: a ring buffer of the last NUM_PAST samples, with
     * pastIndex the newest, for velocity and current position, and growing track arrays of every
     * accepted point for strokes, drawing and orientation. Times are ms relative to startTime, and
     * a startTime of 0 means no sample yet.
     */
    @SuppressLint("Math")
    public static final class FingerTrack implements Comparable<FingerTrack> {
        final int id;
        final float[] pastX = new float[NUM_PAST];
        final float[] pastY = new float[NUM_PAST];
        final int[] pastTime = new int[NUM_PAST];
        float xVelocity;
        float yVelocity;

        float[] trackX = new float[NUM_TRACK];
        float[] trackY = new float[NUM_TRACK];
        int[] trackTime = new int[NUM_TRACK];
        int trackSize;

        int pastIndex;

        long startTime;
        float startX, startY;
        float obbCoMat00, obbCoMat01, obbCoMat10, obbCoMat11, obbCenterX, obbCenterY;
        float obbAlpha;
        float obbInertia;
        boolean obbMonotonic;
        float trackPathLength;
        RectF trackRect = new RectF();

        FingerTrack(int id) {
            this.id = id;
            // Integer.MIN_VALUE marks empty ring slots, so the velocity walk stops at them.
            Arrays.fill(pastTime, Integer.MIN_VALUE);
        }

        /**
         * Orders tracks by ascending startTime, which puts gesture strokes in the order they
         * began.
         */
        @Override
        public int compareTo(FingerTrack tr) {
            return startTime > tr.startTime ? +1 : (tr.startTime > startTime ? -1 : 0);
        }

        /**
         * Returns true only for the first sample. A later one goes to a new ring slot if it is
         * older than 5 ms or moved over 3 px; otherwise it overwrites the newest slot when forced,
         * or is dropped. For a first sample at (100, 100), an unforced one 3 ms later at (101,
         * 101) is dropped; a forced one overwrites the slot and is still appended to the track.
         */
        boolean addPoint(float x, float y, long tm, boolean force) {
            boolean created;
            if (startTime == 0) {
                startTime = tm;
                startX = x;
                startY = y;
                pastX[pastIndex] = x;
                pastY[pastIndex] = y;
                pastTime[pastIndex] = 0;
                trackX[trackSize] = x;
                trackY[trackSize] = y;
                trackTime[trackSize] = 0;
                trackRect.set(x, y, x, y);
                trackSize = 1;
                created = true;
            } else {
                int relTime = (int) (tm - startTime);
                int age = relTime - pastTime[pastIndex];
                if (age > MIN_AGE_MILLISECONDS || Math.abs(pastX[pastIndex] - x) > 3 || Math.abs(pastY[pastIndex] - y) > 3) {
                    pastIndex = (pastIndex + 1) % NUM_PAST;
                } else {
                    if (!force)
                        return false;
                }
                pastX[pastIndex] = x;
                pastY[pastIndex] = y;
                pastTime[pastIndex] = relTime;
                // The track arrays grow by NUM_TRACK elements once full.
                if (trackX.length <= trackSize) {
                    int len = trackX.length + NUM_TRACK;
                    trackX = copyOf(trackX, len);
                    trackY = copyOf(trackY, len);
                    trackTime = copyOf(trackTime, len);
                }
                float dx = x - trackX[trackSize - 1];
                float dy = y - trackY[trackSize - 1];
                trackPathLength += Math.sqrt(dx * dx + dy * dy);
                trackX[trackSize] = x;
                trackY[trackSize] = y;
                trackTime[trackSize] = relTime;
                trackRect.union(x, y);
                ++trackSize;
                created = false;
            }
            return created;
        }

        /**
         * Mean of the track points; computeOrientation only calls it with at least 3 points.
         */
        private void computeCentroid() {
            obbCenterX = 0;
            obbCenterY = 0;
            for (int i = 0; i < trackSize; ++i) {
                obbCenterX += trackX[i];
                obbCenterY += trackY[i];
            }
            obbCenterX /= (float) trackSize;
            obbCenterY /= (float) trackSize;
        }

        /**
         * Sample covariance with an n − 1 divisor; the matrix is symmetric, so entry 10 is copied
         * from entry 01.
         */
        private void computeCoVariance() {
            computeCentroid();
            obbCoMat00 = obbCoMat01 = obbCoMat10 = obbCoMat11 = 0;
            for (int i = 0; i < trackSize; ++i) {
                float x = trackX[i] - obbCenterX;
                float y = trackY[i] - obbCenterY;
                obbCoMat00 += x * x;
                obbCoMat11 += y * y;
                obbCoMat01 += x * y;
            }
            obbCoMat00 /= (float) (trackSize - 1);
            obbCoMat11 /= (float) (trackSize - 1);
            obbCoMat01 /= (float) (trackSize - 1);
            obbCoMat10 = obbCoMat01;
        }

        /**
         * Eigenvalues of the 2×2 covariance are tr ± √(tr² − det), with tr half the trace. The
         * larger one's eigenvector (1, (λ − a)/b) is the main axis: obbAlpha is its angle in
         * degrees and obbInertia the eigenvalue ratio, large for thin strokes. Early returns, for
         * fewer than 3 points, zero xy covariance or equal eigenvalues, leave inertia 0 and
         * monotonic false.
         */
        void computeOrientation() {
            obbAlpha = 0;
            obbInertia = 0;
            obbMonotonic = false;
            if (trackSize < 3)
                return;
            computeCoVariance();
            if (obbCoMat01 == 0 || obbCoMat10 == 0)
                return;
            float a = obbCoMat00;
            float b = obbCoMat01;
            float c = obbCoMat10;
            float d = obbCoMat11;
            float tr = (((a + d) / 2f));
            float det = ((a * d) - (b * c));
            float part = tr * tr - det;
            float rightside = (float) Math.sqrt(part);
            float lambda1 = (tr + rightside);
            float lambda2 = (tr - rightside);
            if (rightside == 0)
                return;
            if (lambda1 > lambda2)
                tr = lambda1;
            else
                tr = lambda2;
            float vectX = 1f;
            float vectY = (tr - a) / b;
            // The constant converts radians to degrees.
            obbAlpha = (float) (57.29577951308232 * Math.atan2(vectY, vectX));
            obbInertia = lambda1 / lambda2;

            float vectSize = (float) Math.sqrt(vectX * vectX + vectY * vectY);
            vectX /= vectSize;
            vectY /= vectSize;

            // Segment motion is projected on the main axis. The stroke is monotonic when motion
            // against its main direction stays under 10% of motion along it; 100 px forward and 5
            // px back gives 0.05, which is monotonic.
            float dirPos = 0, dirNeg = 0;
            for (int i = 1; i < trackSize; ++i) {
                float vx = trackX[i] - trackX[i - 1];
                float vy = trackY[i] - trackY[i - 1];
                if (vx == 0 && vy == 0)
                    continue;
                float dotp = vx * vectX + vy * vectY;
                if (dotp > 0)
                    dirPos += dotp;
                else if (dotp < 0)
                    dirNeg -= dotp;
            }
            obbMonotonic = false;
            if (dirPos > dirNeg)
                obbMonotonic = (dirNeg / dirPos) < 0.1f;
            else if (dirNeg > dirPos)
                obbMonotonic = (dirPos / dirNeg) < 0.1f;
            // When most motion runs against the axis vector, the angle is turned 180° so obbAlpha
            // points the way the finger mostly travelled.
            if (dirNeg > dirPos) {
                if (obbAlpha > 0)
                    obbAlpha -= 180f;
                else
                    obbAlpha += 180f;
            }
        }
    }

}
