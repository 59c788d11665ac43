package com.telnevel.indila.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of the app's local services: it hands the bound service to the client. */
public class AudioBinder<T> extends Binder {
    /**
     * Weak, so a held binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
