package app.login;

import java.util.TimerTask;

/**
 * Runs once after the splash delay on the Timer's thread and hands the session check to the UI
 * thread.
 */
class SplashTimerTask extends TimerTask {
    final SplashFragment splashFragment;

    SplashTimerTask(SplashFragment splashFragment) {
        this.splashFragment = splashFragment;
    }

    @Override
    public void run() {
        splashFragment.getActivity().runOnUiThread(new SessionCheckRunnable(this));
    }
}
