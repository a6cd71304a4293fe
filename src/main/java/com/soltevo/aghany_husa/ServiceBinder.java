/*
 * Lets a bound client reach a local service object directly through the binder.
 */
package com.soltevo.aghany_husa;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: serviceRef.get() is the service itself, held
 * weakly so a client's binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    // get() returns null once the service has been collected, so callers check it before use.
    serviceRef = new WeakReference<>(service);
  }
}
