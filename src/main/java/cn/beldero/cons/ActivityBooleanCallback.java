/*
 * Routes a boolean permission result to ConsQtActivity: a kind of 0 goes to the video handler, and
 * every other kind value goes to the audio handler.
 */
package cn.beldero.cons;

public final class ActivityBooleanCallback implements BooleanCallback {

    public final int kind;

    public ActivityBooleanCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onResult(boolean granted) {
        switch (this.kind) {
            case 0:
                ConsQtActivity.onVideoPermissionResult(granted);
                break;
            default:
                ConsQtActivity.onAudioPermissionResult(granted);
                break;
        }
    }
}
