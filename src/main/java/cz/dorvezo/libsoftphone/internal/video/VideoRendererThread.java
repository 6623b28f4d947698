/*
 * Runs one looper thread that drives native video rendering from Choreographer frame callbacks.
 * The constructor posts start to the main handler, and run then prepares the looper, publishes the
 * static handler, initializes the native side and loops until quit stops the looper, after which
 * it deinitializes. Once schedule registers a callback, doFrame keeps re-registering it for every
 * frame while render returns true. post and rendezvous need the static handler, which is set only
 * while run is active.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Choreographer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

public final class VideoRendererThread extends Thread implements Choreographer.FrameCallback{
    private static final Log LOG = new Log(VideoRendererThread.class);
    /**
     * Shared by all instances; it also serves as the guard that allows only one running renderer
     * thread.
     */
    private static Handler sHandler;
    /**
     * Guarded by this object's monitor. It is true from the moment a callback is queued until
     * doFrame stops re-registering.
     */
    private boolean mScheduled = false;
    private Choreographer mChoreographer;

    public VideoRendererThread(){
        super(LOG.tag);
        // The thread starts later on the main thread, so sHandler can still be null when the
        // constructor returns.
        AndroidUtil.handler.post(this::start);
    }

    @Override
    public void run() {
        if(sHandler != null)
            throw new IllegalStateException("Can't have multiple video renderer threads");

        Looper.prepare();
        sHandler = new Handler();
        // Choreographer.getInstance is per looper thread, so it must follow Looper.prepare; frame
        // callbacks then run on this thread.
        mChoreographer = Choreographer.getInstance();

       initialize();

       Looper.loop();

       deinitialize();
       sHandler = null;
    }

    public static void post(@NonNull Runnable runnable) {
        sHandler.post(runnable);
    }

    public static void rendezvous(@NonNull Runnable runnable) {
        AndroidUtil.rendezvous(sHandler, runnable);
    }

    public synchronized void schedule()
    {
        // The frame callback is registered on the renderer thread by posting,
        // so the caller does not wait for the renderer thread here.
        if (mScheduled)
            return;

        // Posting makes postFrameCallback run on the renderer thread's own Choreographer.
        sHandler.post(() -> {
            mChoreographer.postFrameCallback(this);});
        mScheduled = true;
    }

    public synchronized void quit() {
        try {
            // The posted task needs this monitor, which quit holds until wait releases it, so
            // notify cannot fire before wait begins.
            sHandler.post(() -> {
                synchronized (this) {
                    try {
                        Looper looper = Looper.myLooper();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                            // quitSafely lets messages that are already due run before the loop
                            // exits.
                            looper.quitSafely();
                        }else{
                            looper.quit();
                        }
                    }finally {
                        this.notify();
                    }
                }
            });

            this.wait();
            // The notify comes before the loop ends: returns once deinitialize has run.
            join();
        } catch (InterruptedException ignored) { }
    }

    @Override
    public synchronized void doFrame(long frameTimeNanos) {
        try {
            // A true result re-registers for the next frame. A false result clears the flag so the
            // next schedule call registers again.
            if(render()) {
                mChoreographer.postFrameCallback(this);
            }else{
                mScheduled = false;
            }
        }
        catch (Exception e){
            LOG.error("Exception: %s", e);
            mScheduled = false;
        }
    }

    public native boolean render();
    public native void initialize();
    public native void deinitialize();
}
