package ring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvoro.pass.R;

/** Keeps the ring connection to the registered homeserver while a registration is stored and enabled. */
public class RingService extends Service {

	static final String CHANNEL = "ring_service";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager nm = getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Ring", NotificationManager.IMPORTANCE_MIN));
		startForeground(1, new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_ixvoro).build());
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
