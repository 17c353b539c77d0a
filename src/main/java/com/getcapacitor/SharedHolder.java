/*
 * Backs four separate uses with two untyped fields and one flag: a cached contact-name lookup, a
 * saved-state registry's attach, restore and save cycle, a one-way binder call to a connected
 * service, and a listener queue drained by one thread at a time. The constructor fixes what state
 * and context hold, and only that use's methods cast them correctly. For the registry, attach runs
 * before performRestore, both run before the owner reaches STARTED, and performSave later merges
 * the restored state with provider output.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IInterface;
import android.os.Parcel;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry.SavedStateProvider;
import androidx.savedstate.SavedStateRegistryOwner;

import api.ApiClient;

import clientapi.ServiceClient;
import clientapi.ServiceProxy;

import collections.SafeMap;
import collections.SafeMapIterator;

import gmsutil.Checks;
import gmsutil.ParcelableRequest;

import holders.ArgsHolder;

import requests.PendingCall;

import savedstate.StateRegistry;

import tasks.PendingTask;
import tasks.TaskListener;
import tasks.TaskSource;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared holder whose fields mean different things per constructor. Only the methods matching the
 * constructor used are valid. Any other method fails with a ClassCastException.
 */
public final class SharedHolder {

    // Contact cache, state registry, pending call or listener queue, depending on the constructor used.
    public Object state;
    // Registry owner, context or queue lock, depending on the constructor used.
    public Object context;
    /**
     * Means the contacts permission was granted, the registry was attached, or a listener drain is
     * running, depending on which use the holder serves.
     */
    public boolean attached;

    /**
     * Registry setup: context holds the owner and state a new registry. attached stays false until
     * attach runs.
     */
    public SharedHolder(SavedStateRegistryOwner owner) {
        this.context = owner;
        this.state = new StateRegistry();
    }

    /**
     * Requires state to hold a PendingCall whose args payload is the request. The connection check
     * and the read of the service both happen under the client lock, so they see one consistent
     * state.
     */
    public void callService(ApiClient client, TaskSource source) {
        try {
            ParcelableRequest request = (ParcelableRequest) ((ArgsHolder) ((PendingCall) this.state).args).payload;
            com.google.android.gms.common.internal.BaseGmsClient baseClient = (ServiceClient) client;
            IInterface service;
            synchronized (baseClient.lock) {
                // A connection state of 5 fails with DeadObjectException before isConnected is
                // even checked.
                if (baseClient.connectionState == 5) {
                    throw new DeadObjectException();
                }
                if (!baseClient.isConnected()) {
                    throw new IllegalStateException(
                            "Not connected. Call connect() and wait for onConnected() to be called.");
                }
                service = baseClient.service;
                Checks.checkNotNull("Client is connected but service is null", service);
            }
            // The service is cast to the proxy outside the lock. Its descriptor is written first
            // as the interface token.
            ServiceProxy proxy = (ServiceProxy) service;
            Parcel obtain = Parcel.obtain();
            obtain.writeInterfaceToken(proxy.descriptor);
            // An int marker of 0 or 1 precedes the optional parcelable, so the receiver can tell a
            // null request from a present one.
            if (request == null) {
                obtain.writeInt(0);
            } else {
                obtain.writeInt(1);
                request.writeToParcel(obtain, 0);
            }
            try {
                // Flag 1 is IBinder.FLAG_ONEWAY. No reply parcel is passed, and the result is set
                // without waiting for the remote side.
                proxy.remote.transact(1, obtain, null, 1);
            } finally {
                // The parcel is recycled even when transact throws.
                obtain.recycle();
            }
            // Reached only when transact did not throw. Any failure, including one from setResult,
            // goes to the catch below.
            source.setResult(null);
        } catch (Throwable th2) {
            // Rethrows checked exceptions such as DeadObjectException without wrapping them. The
            // return value is never reached.
            throw rethrow(th2);
        }
    }

    /**
     * Returns null without the contacts permission or for an empty number. A null number throws
     * only when the permission is held. Lookups are cached, including misses and failed queries
     * (stored as null), so each number is queried at most once per instance.
     */
    public String lookupContactName(String number) {
        HashMap cache = (HashMap) this.state;

        // attached here is the permission result from the context constructor.
        if (!this.attached || number.isEmpty())
            return null;

        if (cache.containsKey(number)) {
            return (String) cache.get(number);
        } else {
            String name = null;
            try {
                Context context = (Context) this.context;
                // The number is URI-encoded before it is appended to the phone lookup filter URI,
                // so characters such as a plus sign or spaces stay within one path segment.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));
                String[] projection = new String[] { "display_name" };
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(lookupUri, projection, null, null, null);
                try {
                    // Only the first row is read, so when several contacts share a number, the
                    // provider's row order decides the name.
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                } catch (Throwable th) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }

            cache.put(number, name);
            return name;
        }
    }

    /**
     * Leaves both fields null. addListener creates the queue lazily but locks on context, so
     * context must be set before the queue is used.
     */
    public SharedHolder() {
    }

    public SharedHolder(Context context) {
        this.state = new HashMap();
        // The cache starts empty. Each number is keyed exactly as passed, so formatting variants
        // of one number are looked up and cached separately.
        this.context = context;
        // The permission is checked once here, where 0 is PackageManager.PERMISSION_GRANTED. A
        // grant made later does not affect this instance.
        this.attached = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == 0;
    }

    /**
     * Must be called while the owner's lifecycle is still INITIALIZED, and only once per registry.
     * A second call throws.
     */
    public void attach() {
        SavedStateRegistryOwner owner = (SavedStateRegistryOwner) this.context;

        // Fails once the owner has moved past INITIALIZED, for example at CREATED.
        androidx.lifecycle.Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() != androidx.lifecycle.Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(owner));

        StateRegistry registry = (StateRegistry) this.state;

        if (registry.attached) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }

        lifecycle.addObserver(new androidx.activity.MergedLifecycleObserver(2, registry));
        // Both flags are set, the registry's and this holder's, so performRestore does not call
        // attach again.
        registry.attached = true;
        this.attached = true;
    }

    /**
     * Attaches lazily if needed. Must run before the owner reaches STARTED, and at most once. A
     * null bundle leaves restoredState null.
     */
    public void performRestore(Bundle bundle) {
        if (!this.attached) {
            attach();
        }
        SavedStateRegistryOwner owner = (SavedStateRegistryOwner) this.context;

        androidx.lifecycle.Lifecycle lifecycle = owner.getLifecycle();
        // Example: an owner at CREATED passes this check, while STARTED or RESUMED throws.
        if (lifecycle.getCurrentState().compareTo(androidx.lifecycle.Lifecycle.State.STARTED) >= 0) {
            String message = "performRestore cannot be called when owner is " + lifecycle.getCurrentState();
            throw new IllegalStateException(message.toString());
        }
        StateRegistry registry = (StateRegistry) this.state;

        if (!registry.attached) {
            throw new IllegalStateException(
                    "You must call performAttach() before calling performRestore(Bundle).");
        }
        if (registry.restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // Only the nested bundle under the registry key is kept, so a bundle without that key also
        // leaves restoredState null.
        registry.restoredState = bundle != null
                ? bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")
                : null;
        registry.restored = true;
    }

    /**
     * Starts from the previously restored state, so entries no provider claims are carried
     * forward. Provider output replaces entries with the same key. Nothing is written when the
     * result is empty.
     */
    public void performSave(Bundle bundle) {
        StateRegistry registry = (StateRegistry) this.state;

        Bundle bundle2 = new Bundle();
        Bundle bundle3 = (Bundle) registry.restoredState;
        if (bundle3 != null) {
            bundle2.putAll(bundle3);
        }

        SafeMap components = (SafeMap) registry.components;
        SafeMapIterator iterator = new SafeMapIterator(components);
        // The iterator is registered with the map before iteration begins.
        components.iterators.put(iterator, Boolean.FALSE);
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Example: restored keys a and b, with providers for b and c, yield a, b and c, with b
            // taken from its provider.
            bundle2.putBundle((String) entry.getKey(), ((SavedStateProvider) entry.getValue()).saveState());
        }

        if (!bundle2.isEmpty())
            bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle2);
    }

    /**
     * Lazily creates the queue. Requires context to be a non-null lock object.
     */
    public void addListener(TaskListener listener) {
        // Shares its lock with drainListeners, so a listener added during a drain is seen by that
        // drain's next poll.
        synchronized (this.context) {
            if (((ArrayDeque) this.state) == null) {
                this.state = new ArrayDeque();
            }
            ((ArrayDeque) this.state).add(listener);
        }
    }

    /**
     * attached marks a drain in progress, so only one thread drains at a time. Listeners run
     * outside the lock, so they may add more listeners, which this same loop then picks up.
     */
    public void drainListeners(PendingTask task) {
        synchronized (this.context) {
            // Returns at once when nothing was ever queued, or when another drain owns the queue
            // and will reach new listeners itself.
            if (((ArrayDeque) this.state) == null || this.attached) {
                return;
            }
            this.attached = true;
        }
        while (true) {
            TaskListener listener;
            synchronized (this.context) {
                listener = (TaskListener) ((ArrayDeque) this.state).poll();
                if (listener == null) {
                    // The flag is cleared under the same lock that add uses. A listener added
                    // after this point will not be drained until drainListeners is called again.
                    this.attached = false;
                    return;
                }
            }
            // Listeners run one at a time in insertion order, each with the same task, and without
            // the lock held.
            listener.onComplete(task);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The cast to T is erased, so the throwable propagates unchanged. The declared
        // RuntimeException return lets callers write throw rethrow(th) to end the path.
        throw (T) th;
    }
}
