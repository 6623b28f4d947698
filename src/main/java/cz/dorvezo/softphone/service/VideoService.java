package cz.dorvezo.softphone.service;

import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.video.VideoRendererThread;

/**
 * The call's video over other apps. While it shows, the render thread renders the frames the
 * engine queues.
 */
public class VideoService extends InCallOverlayService {

    private View mVideoView;

    /**
     * Runs while the video shows; null otherwise.
     */
    private VideoRendererThread mRenderer;

    @Override
    public void onCreate() {
        super.onCreate();
        // The view has a parent once it was added to the window, which needs the permission and
        // the call screen not in front.
        if (mVideoView != null && mVideoView.getParent() != null) {
            mRenderer = new VideoRendererThread();
            // The engine tells of queued frames only to an initialized renderer, whose thread
            // already has the handler schedule() posts to.
            Instance.Video.setOnFramesQueued(mRenderer::schedule);
        }
    }

    @Override
    protected View getView() {
        mVideoView = LayoutInflater.from(this).inflate(R.layout.overlay_video, null);
        return mVideoView;
    }

    @Override
    public void onDestroy() {
        if (mRenderer != null) {
            Instance.Video.setOnFramesQueued(null);
            mRenderer.quit();
            mRenderer = null;
        }
        super.onDestroy();
    }

}
