/*
 * Runs a fingerprint authentication and reports its outcome. startAuth begins listening through
 * FingerprintManagerCompat. Errors other than cancellation, failed matches and help hints become
 * long toasts. A success sets Funcs.mTimer.isWorking and finishes the hosting activity, and
 * cancelIdentify stops a running attempt through the shared CancellationSignal.
 */
package app.garsanex.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.widget.Toast;

import app.garsanex.Funcs;

@TargetApi(Build.VERSION_CODES.M)

public class FingerprintHandler extends FingerprintManagerCompat.AuthenticationCallback {

    private CancellationSignal cancellationSignal;

    /**
     * Used for the permission check and the toasts, and cast to Activity on success, so it must be
     * an Activity.
     */
    private Context context;

    public FingerprintHandler(Context mContext) {
        context = mContext;
    }

    public void startAuth(FingerprintManagerCompat manager, FingerprintManagerCompat.CryptoObject cryptoObject) {

        // Created before the permission check so that cancelIdentify has a signal to cancel even
        // when authentication never starts.
        cancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
    }

    public void cancelIdentify(){
        cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // a cancellation needs no message
        if(errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            Toast.makeText(context, "Authentication error\n" + errString, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Called for a fingerprint that is read but not recognized; the attempt keeps going, so
        // this can fire several times.
        Toast.makeText(context, "Authentication failed", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(context, "Authentication help\n" + helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
		Funcs.mTimer.isWorking=true;
        ((Activity) context).finish();
    }
}
