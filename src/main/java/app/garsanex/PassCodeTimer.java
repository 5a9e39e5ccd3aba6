/*
 * Countdown timer whose isWorking flag reports whether it is running: false before the first tick,
 * true on each tick, false once it finishes.
 */
package app.garsanex;

import android.os.CountDownTimer;

public class PassCodeTimer extends CountDownTimer {

	public Boolean isWorking = false;

	public PassCodeTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		isWorking = true;
	}

	@Override
	public void onFinish() {
		isWorking = false;
	}
	
}
