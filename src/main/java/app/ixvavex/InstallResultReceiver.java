package app.ixvavex;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the session-status broadcasts that createResultSender addresses to it and turns
 * PackageInstaller.EXTRA_STATUS into the job's final state.
 */
public class InstallResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StoreManager manager = StoreManager.getInstance(context);
        String id = intent.getStringExtra("ixvoro.store.id");
        String action = intent.getStringExtra("ixvoro.store.action");
        StoreTask task = id == null ? null : manager.tasks.get(id);
        // A status for a job this process no longer tracks has nobody to tell; a broadcast without a
        // status says nothing of the job, which waits for the platform's.
        if (task == null || !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                manager.complete(task, "uninstall".equals(action) ? "uninstalled" : "installed", null);
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // A background job has nobody to ask; the update check offers it as a manual update.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (intent.getBooleanExtra("ixvoro.store.background", false) || confirm == null) {
                    manager.complete(task, "failed", "needs-user");
                    break;
                }
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(process);
                // The prompt needs the app in the foreground; otherwise StorePlugin starts it on resume.
                if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    manager.pendingPrompts.put(id, confirm);
                    break;
                }
                try {
                    context.startActivity(confirm);
                } catch (RuntimeException err) {
                    manager.complete(task, "failed", "blocked");
                }
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                manager.complete(task, "cancelled", null);
                break;
            default:
                manager.complete(task, "failed",
                        status == PackageInstaller.STATUS_FAILURE_BLOCKED ? "blocked"
                        : status == PackageInstaller.STATUS_FAILURE_CONFLICT ? "conflict"
                        : status == PackageInstaller.STATUS_FAILURE_INVALID
                            || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ? "invalid"
                        : action);
                break;
        }
    }
}
