/*
 * Declares a broadcast receiver for audio intents whose onReceive does nothing.
 */
package com.mivorio.dev468896.app507411;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver
    extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
    }
}
