package wiki.depasquale.datahunter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;

import java.lang.annotation.Annotation;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import wiki.depasquale.datahunter.exception.UnimplementedException;
import wiki.depasquale.datahunter.rest.Hunter;
import wiki.depasquale.datahunter.rest.RestBase;

/**
 * The IntentService started and bound by the NetRetrievr, which fetches and stores the data of
 * the included classes.
 */
public class Retrievr extends IntentService {
    /**
     * Set in onCreate and cleared in onDestroy. DataHunter.init and NetRetrievr treat null as "not
     * running".
     */
    private static Retrievr instance;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * After each step, allWritten emits whether every started request has written its result,
     * and onCreate relays each value into finish.
     */
    private BehaviorSubject<Boolean> allWritten = BehaviorSubject.create();
    private BehaviorSubject<Boolean> finish = BehaviorSubject.create();
    private Handler process;
    private int subscribed = 0;
    private int written = 0;
    private boolean subscribing = false;

    public Retrievr(String name) {
        super(name);
    }

    public Retrievr() {
        // This no-argument constructor is the one the system uses to create the service.
        super(null);
    }

    protected static Retrievr getInstance() {
        return instance;
    }

    /**
     * A forced run ignores all WiFi rules. With the selective flag, only Heavy classes need WiFi
     * and the global flag is ignored.
     */
    private boolean canUpdate(boolean forced, RestBase in) {
        if (forced) return true;
        if (DataHunter.Constants.updateOnlyOnWifiSelectively)
            return !(isInHeavyList(in) && !isWifi());
        return !(DataHunter.Constants.updateOnlyOnWifi && !isWifi());
    }

    private boolean isInHeavyList(RestBase in) {
        for (Class i : DataHunter.Constants.heavyClasses)
            if (i.isInstance(in)) return true;
        return false;
    }

    private boolean isWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Only a connected active WiFi network counts, and having no network gives false.
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void notify(Class<?> classChanged) {
        DataHunter.Constants.subject.onNext(classChanged);
    }

    @Override
    public void onCreate() {
        instance = this;
        HandlerThread threadDelay = new HandlerThread("HunterDelayManager", Process.THREAD_PRIORITY_BACKGROUND);
        threadDelay.start();
        process = new Handler(threadDelay.getLooper());
        allWritten.subscribe(aBoolean -> finish.onNext(aBoolean));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        instance = null;
        process.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The super call must stay so that IntentService queues the intent for onHandleIntent.
        super.onStartCommand(intent, flags, startId);

        // Overrides IntentService's return value. After a sticky restart, onHandleIntent may
        // receive a null intent.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent is null after a sticky restart, and then nothing is fetched.
        if (intent != null)
            processData(Receivr.isForce(intent), Receivr.getExtras(intent));
    }

    /**
     * The emitted object's class, or for an array its element class, must carry Hunter, naming the
     * class the data is saved and later read under.
     */
    final <T> void predigest(T t) {
        try {
            Class<?> target = null;
            String name = t.getClass().getName();
            // Array class names have the form "[Lcom.example.Type;"
            if (name.startsWith("[L")) name = name.substring(2, name.length() - 1);
            for (Annotation a : t.getClass().getClassLoader().loadClass(name).getAnnotations())
                if (a instanceof Hunter)
                    target = ((Hunter) a).value();

            if (target == null)
                throw new UnimplementedException("Target class not annotated with Hunter annotation.");

            DataHunter.Constants.processor.digest(this, t, target);
            notify(target);
            written++;
            // True once every request of this run has been started and has delivered an item.
            allWritten.onNext(!subscribing && subscribed == written);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronously updates the classes records given and forces an update if the bool `force` is
     * set to true.
     *
     * @param force Whether the update is forced
     * @param extra Array of classes to retrieve data for
     */
    protected void processData(boolean force, Class[] extra) {
        // Runs on the HunterDelayManager thread, so runs are processed in order and off the
        // caller's thread. Until the run is done, finish holds false rather than an earlier result.
        allWritten.onNext(false);
        process.post(() -> _processData(force, extra));
    }

    private <T> void subscribe(Observable<T> n) {
        n.subscribe(t -> {
            // Null items and errors are not counted as written, so in that case the counts do not
            // match for this run.
            if (t != null) predigest(t);
        }, throwable -> {
            throwable.printStackTrace();
        });
    }

    /**
     * Subscribes to the `finished` events of all subscribed actions.
     *
     * @param subscriber Action receiving whether all data was written
     */
    public Subscription subscribeOnFinished(Action1<Boolean> subscriber) {
        return finish.subscribe(subscriber);
    }

    private void _processData(boolean forced, Class[] extra) {
        // The counters are reset for each run.
        subscribed = 0;
        written = 0;
        subscribing = true;

        for (RestBase in : DataHunter.Constants.restBases) {
            // Without a class filter, canUpdate decides. With a filter, canUpdate is skipped and
            // listed classes are fetched whatever the WiFi settings. A RestBase that matches two
            // listed classes is fetched twice.
            if (canUpdate(forced, in) && (extra == null)) {
                subscribed++;
                allWritten.onNext(subscribed == written);
                subscribe(in.get());
            } else if (extra != null) {
                for (Class aClazz : extra)
                    if (aClazz.isInstance(in)) {
                        subscribed++;
                        allWritten.onNext(subscribed == written);
                        subscribe(in.get());
                    }
            }
        }
        subscribing = false;
        // With nothing subscribed, or when every request has already delivered its item, this
        // emits true so the run still finishes.
        allWritten.onNext(subscribed == written);
    }

    // Class used for the client Binder.
    public class LocalBinder extends Binder {
        public Retrievr getService() {
            // Return this instance so clients can call public methods
            return Retrievr.this;
        }
    }
}
