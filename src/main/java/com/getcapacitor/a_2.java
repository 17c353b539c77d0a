package com.getcapacitor;

import android.content.Context;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import tasks.PendingTask;
import tasks.TaskListener;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Contact-name cache (the (Context) constructor), or a task's completion-listener queue (the no-arg
 * constructor). Only the methods matching the constructor used are valid.
 */
public final class a_2 {

    // Contact cache (number to display name, null for a miss) or listener queue.
    public Object state;
    // The context whose content resolver is queried, or the queue lock.
    public Object context;
    public boolean attached;

    /**
     * Returns null without the contacts permission or for an empty number. A null number throws
     * only when the permission is held. Lookups are cached, including misses and failed queries
     * (stored as null), so each number is queried at most once per instance.
     */
    public String lookupContactName(String str) {
        HashMap hashMap = (HashMap) this.state;

        if (!this.attached || str.isEmpty())
            return null;

        if (hashMap.containsKey(str)) {
            return (String) hashMap.get(str);
        } else {
            String str2 = null;
            try {
                Context context = (Context) this.context;
                Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(str));
                String[] strArr = new String[] { "display_name" };
                ContentResolver resolver = context.getContentResolver();
                Cursor query = resolver.query(withAppendedPath, strArr, null, null, null);
                try {
                    if (query != null && query.moveToFirst()) {
                        str2 = query.getString(0);
                    }
                } catch (Throwable th) {
                    if (query != null) {
                        try {
                            query.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                if (query != null) {
                    query.close();
                }
            } catch (Exception unused) {
            }

            hashMap.put(str, str2);
            return str2;
        }
    }

    public a_2() {
    }

    public a_2(Context context) {
        this.state = new HashMap();
        this.context = context;
        // The permission is checked once here, where 0 is PackageManager.PERMISSION_GRANTED. A
        // grant made later does not affect this instance.
        this.attached = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == 0;
    }

    /**
     * Lazily creates the queue. Requires context to be a non-null lock object.
     */
    public void addListener(TaskListener listener) {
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
            listener.onComplete(task);
        }
    }
}
