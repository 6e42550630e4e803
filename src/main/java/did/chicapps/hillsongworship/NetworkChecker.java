/*
 * context must be set before isConnected is called, or getSystemService is called on null.
 */
package did.chicapps.hillsongworship;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, from ConnectivityManager's active network.
 */
public final class NetworkChecker
{
  // the application context; AudioCacheService hands it on in onCreate
  static Context context;

  public static boolean isConnected()
  {
    ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    // No active network, or one that is not connected, counts as offline.
    return network != null && network.isConnected();
  }
}
