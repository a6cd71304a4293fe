/*
 * Reports connectivity from a Context that is held in a static field.
 */
package com.soltevo.aghany_husa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that holds no Context. AudioCacheService hands in the application
 * context when it is created.
 */
public final class NetworkUtil {

  /**
   * Must be set before isConnected runs; with a null context, isConnected throws
   * NullPointerException.
   */
  static Context context;

  /** True when a network is connected. */
  public static boolean isConnected() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network this is null, which counts as not connected.
    NetworkInfo network = manager.getActiveNetworkInfo();
    return network != null && network.isConnected();
  }
}
