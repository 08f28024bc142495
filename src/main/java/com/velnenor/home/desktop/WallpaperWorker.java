/*
 * A lazily created singleton owns one background thread that runs queued WallpaperManager requests
 * one at a time, in the order they were queued. Each async method is synchronized on the worker:
 * it wraps its arguments in an Action, appends it to mPendingActions and calls notify. run waits
 * on the same monitor while the queue is empty, takes one action, and executes it after leaving
 * the lock, so callers can keep queuing while a wallpaper call runs. Offset actions are reused
 * through a pool that is only touched while the worker's monitor is held.
 */
package com.velnenor.home.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues wallpaper manager calls and performs them on a background thread.
 */
public class WallpaperWorker implements Runnable {
    private static final String TAG = WallpaperWorker.class.getSimpleName();

    /**
     * Being volatile lets the unlocked first read in getInstance see a fully built and started
     * worker, as double-checked locking requires.
     */
    private static volatile WallpaperWorker sWallpaperWorker = null;
    private static final Object sWallpaperLock = new Object();

    private final ArrayDeque<Action> mPendingActions;
    private final WallpaperManager mWallpaperManager;
    private Thread mThread;
    private final OffsetActionPool mOffsetActionPool;

    public static WallpaperWorker getInstance(Context context) {
        // The field is read once into a local. The second check under sWallpaperLock means racing
        // callers create only one worker and one thread. The worker is started before it is
        // published, so any instance returned already has its thread running.
        WallpaperWorker worker = sWallpaperWorker;
        if (worker == null) {
            synchronized (sWallpaperLock) {
                worker = sWallpaperWorker;
                if (worker == null) {
                    worker = new WallpaperWorker(context);
                    worker.start();
                    sWallpaperWorker = worker;
                }
            }
        }

        return worker;
    }

    private WallpaperWorker(Context context) {
        mWallpaperManager = WallpaperManager.getInstance(context);
        mPendingActions = new ArrayDeque<Action>(10);
        mOffsetActionPool = new OffsetActionPool();
    }

    /**
     * The thread is never stopped, because run loops forever.
     */
    private synchronized void start() {
        mThread = new Thread(this, "WallpaperWorker");
        mThread.start();
    }

    /**
     * A null window token drops the request silently. The pooled action is obtained under this
     * lock, matching the locked recycle in OffsetAction.doAction.
     */
    public synchronized void setOffsetsAsync(IBinder windowToken, float xOffset, float yOffset) {
        if (windowToken != null) {
            OffsetAction action = mOffsetActionPool.obtain();
            action.setData(windowToken, xOffset, yOffset);
            mPendingActions.addLast(action);
            // Wakes the worker thread if it is blocked in wait inside run.
            notify();
        }
    }

    public synchronized void setOffsetStepsAsync(float xStep, float yStep) {
        OffsetStepAction action = new OffsetStepAction(xStep, yStep);
        mPendingActions.addLast(action);
        notify();
    }

    public synchronized void sendCommandAsync(IBinder windowToken, String action, int x, int y,
            int z, Bundle extras) {
        if (windowToken != null) {
            CommandAction commandAction = new CommandAction(windowToken, action, x, y, z, extras);
            mPendingActions.addLast(commandAction);
            notify();
        }
    }

    public synchronized void suggestDesiredDimensionsAsync(int width, int height) {
        DesiredDimensionAction desiredDimAction = new DesiredDimensionAction(width, height);
        mPendingActions.addLast(desiredDimAction);
        notify();
    }

    @Override
    public void run() {
        // An interrupt is swallowed, and the inner loop simply checks the queue again.
        while (true) {
            Action act;

            synchronized (this) {
                while (mPendingActions.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                // Only the poll happens under the lock. doAction runs outside it, so a slow
                // WallpaperManager call does not block the enqueuing methods.
                act = mPendingActions.poll(); // Can not be null as per above loop...
            }

            if (act != null) {
                act.doAction();
            }
        }
    }

    private interface Action {
        void doAction();
    }

    /**
     * The list is not synchronized itself. Both obtain, through setOffsetsAsync, and recycle run
     * while holding the WallpaperWorker monitor.
     */
    private class OffsetActionPool {
       final List<OffsetAction> mPool = new ArrayList<OffsetAction>();

       public OffsetAction obtain() {
           if (!mPool.isEmpty()) {
               return mPool.remove(mPool.size() - 1);
           } else {
               return new OffsetAction(null, 0f, 0f);
           }
       }

       public void recycle(OffsetAction oa) {
           // Clearing the token stops a pooled action from keeping a window's binder referenced.
           // setData overwrites all three fields on reuse.
           oa.mWinToken = null;
           mPool.add(oa);
       }
    }

    private class OffsetAction implements Action {
        private IBinder mWinToken;
        private float mXOffset;
        private float mYOffset;

        public OffsetAction(IBinder windowToken, float xOffset, float yOffset) {
            setData(windowToken, xOffset, yOffset);
        }

        public void setData(IBinder windowToken, float xOffset, float yOffset) {
            mWinToken = windowToken;
            mXOffset = xOffset;
            mYOffset = yOffset;
        }

        @Override
        public void doAction() {
            try {
                mWallpaperManager.setWallpaperOffsets(mWinToken, mXOffset, mYOffset);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid window token used when settings wallpaper offsets");
            }
            // The action goes back to the pool only after its wallpaper call is done, so it is
            // never reused while still queued or running.
            synchronized (WallpaperWorker.this) {
               mOffsetActionPool.recycle(this);
            }
        }
    }

    private class OffsetStepAction implements Action {
        private float mXStep;
        private float mYStep;

        public OffsetStepAction(float xStep, float yStep) {
            mXStep = xStep;
            mYStep = yStep;
        }

        @Override
        public void doAction() {
            mWallpaperManager.setWallpaperOffsetSteps(mXStep, mYStep);
        }
    }

    private class CommandAction implements Action {
        private IBinder mWinToken;
        private String mAction;
        private int mX;
        private int mY;
        private int mZ;
        private Bundle mExtras;

        public CommandAction(IBinder windowToken, String action, int x, int y, int z, Bundle extras) {
            mWinToken = windowToken;
            mAction = action;
            mX = x;
            mY = y;
            mZ = z;
            mExtras = extras;
        }

        @Override
        public void doAction() {
            try {
                mWallpaperManager.sendWallpaperCommand(mWinToken, mAction, mX, mY, mZ, mExtras);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid window token used when sending wallpaper command");
            }
        }
    }

    private class DesiredDimensionAction implements Action {
        private int mWidth, mHeight;

        public DesiredDimensionAction(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void doAction() {
            mWallpaperManager.suggestDesiredDimensions(mWidth, mHeight);
        }
    }
}
