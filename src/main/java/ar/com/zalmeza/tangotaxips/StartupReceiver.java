/*
 * Accepts a broadcast and does nothing with it; onReceive has an empty body.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
