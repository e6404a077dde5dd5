package cn.beldero.cons;

import android.media.MediaCodec;

import async.ResultCallback;
import camera.CameraSession;
import camera.ControlHost;
import camera.ControlTask;
import com.bumptech.glide.manager.p_2;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import errors.ControlInactiveException;
import scanner.IdleTimer;
import scanner.TorchHandler;
import state.ControlActiveState;

/**
 * One Runnable whose action is picked by kind. target must have the type that kind's case casts
 * to, or run throws ClassCastException.
 */
public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final boolean flag;

    public TaskRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    /**
     * Kind 4: releases the codec when run with flag true; a null codec is skipped.
     */
    public TaskRunnable(boolean flag, MediaCodec target) {
        this.kind = 4;

        this.flag = flag;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ConsQtActivity.setLoadingVisible((ConsQtActivity) this.target, this.flag);
                break;
            case 1:
                CameraInstance.a((CameraInstance) this.target, this.flag);
                break;
            case 2:
                CameraSession session = (CameraSession) this.target;
                session.resumeEnabled = this.flag;
                // An open is attempted only when resuming is enabled and the session is in state
                // 2.
                if (flag && session.state == 2) {
                    boolean flag2 = false;
                    session.tryOpen(flag2);
                }
                break;
            case 3:
                ControlActiveState state = (ControlActiveState) this.target;
                // No-op when the active flag is unchanged, so repeated posts do nothing.
                if (state.active != this.flag) {
                    state.active = this.flag;
                    if (this.flag) {
                        // An update requested while inactive runs once on reactivation, then the
                        // pending mark is cleared.
                        if (state.updatePending) {
                            ControlHost owner = (ControlHost) state.control;
                            ControlTask task = new ControlTask(owner, 1);
                            owner.executor.execute(task);
                            state.updatePending = false;
                        }
                    } else {
                        // Deactivation fails the outstanding callback once and drops it so it
                        // cannot complete again.
                        ResultCallback callback = (ResultCallback) state.callback;
                        if (callback != null) {
                            callback.fail(new ControlInactiveException("The camera control has became inactive."));
                            state.callback = null;
                        }
                    }
                }
                break;
            case 4:
                if (this.flag) {
                    MediaCodec codec = (MediaCodec) target;
                    if (codec != null) {
                        codec.release();
                    }
                }
                break;
            case 5:
                ((TorchHandler) this.target).barcodeView.setTorch(this.flag);
                break;
            // Every kind not listed above, 6 or higher included, lands here.
            default:
                p_2 holder = (p_2) this.target;
                IdleTimer timer = (IdleTimer) holder.b;
                timer.countdownEnabled = this.flag;
                // Only a registered timer is rescheduled; an unregistered one just records the
                // flag.
                if (timer.registered) {
                    // Clearing first keeps at most one idle task queued. 300000 ms is 5 minutes.
                    timer.handler.removeCallbacksAndMessages(null);
                    if (timer.countdownEnabled) {
                        timer.handler.postDelayed(timer.idleTask, 300000L);
                    }
                }
                break;
        }
    }
}
