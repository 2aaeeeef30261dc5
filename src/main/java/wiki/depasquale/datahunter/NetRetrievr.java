package wiki.depasquale.datahunter;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;

import rx.subscriptions.CompositeSubscription;

/**
 * Service started by {@link Receivr} which starts and binds {@link Retrievr} and completes the
 * wakeful intent once all data has been retrieved.
 */
public class NetRetrievr extends Service {
	private static NetRetrievr instance = null;
	private Intent intent;
	private final CompositeSubscription subscriptions = new CompositeSubscription();
	private ServiceConnection callback = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof Retrievr.LocalBinder) {
				NetRetrievr.this.subscribe();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * Getter for the static instance, which is null if the service isn't running
	 *
	 * @return The running instance or null
	 */
	public static NetRetrievr getInstance() {
		return instance;
	}

	/**
	 * On the first request, Retrievr is started and bound, and the subscription waits for
	 * onServiceConnected. Later requests go straight to the running Retrievr. The first intent is
	 * kept, as only it holds the wake lock that startWakefulService took.
	 */
	protected void handleIntent(Intent intent) {
		if (this.intent == null) this.intent = intent;

		if (Retrievr.getInstance() == null) {
			Intent retrieverIntent = DataHunter.getServiceIntent(DataHunter.Kind.RETRIEVER, this);
			if (intent.hasExtra(Receivr.CLASSES))
				retrieverIntent.putExtra(Receivr.CLASSES, intent.getStringExtra(Receivr.CLASSES));

			// Starting delivers this intent to onHandleIntent. Binding provides the callback that
			// subscribes once the service is connected.
			startService(retrieverIntent.setAction(intent.getAction()));
			bindService(retrieverIntent, callback, BIND_AUTO_CREATE);
		} else {
			// Uses contains, so any action that includes the force action counts as forced.
			Retrievr.getInstance().processData(intent.getAction().contains(DataHunter.Constants.broadcastActionForce),
				   Receivr.getExtras(intent));
			subscribe();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A sticky restart passes a null intent, which asks for nothing.
		if (intent != null) handleIntent(intent);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		subscriptions.unsubscribe();
		try {
			if (callback != null)
				unbindService(callback);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Each call adds another subscriber to finish, and all are removed when the service is
	 * destroyed. Because finish replays its latest value, a new subscriber sees the last result at
	 * once.
	 */
	private void subscribe() {
		subscriptions.add(Retrievr.getInstance().subscribeOnFinished(aBoolean -> {
			if (aBoolean) {
				try {
					// Releases the wake lock taken by startWakefulService. The finally block still
					// stops the service if this throws.
					Receivr.completeWakefulIntent(intent);
				} finally {
					stopSelf();
				}
			}
		}));
	}
}
