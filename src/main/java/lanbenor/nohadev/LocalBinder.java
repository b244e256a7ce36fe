package lanbenor.nohadev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It keeps only a weak reference, so a client that
 * holds the binder does not keep a destroyed service alive; get() may then yield null.
 */
public class LocalBinder<T> extends Binder
{
    final WeakReference<T> serviceReference;

    public LocalBinder(T service)
    {
        // Users must check get() for null each time, since the service may already be collected.
        serviceReference = new WeakReference<>(service);
    }
}
