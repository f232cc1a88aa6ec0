/*
 * Gives local clients the bound service without keeping it alive; serviceReference.get() returns
 * null once the service has been collected.
 */
package com.galbetra.FelizCumpleSobrina;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it only holds a weak reference to the bound service.
 */
public class ServiceBinder<S> extends Binder {
   public final WeakReference<S> serviceReference;

   public ServiceBinder(S service) {
      serviceReference = new WeakReference<S>(service);
   }
}
