/*
 * Base of the Robolectric tests. Before each test it clears the singleton instances of DataHunter,
 * Retrievr and NetRetrievr, sets every DataHunter.Constants field to a known value and selects a
 * mobile network. After each test it settles the loopers so that no queued work runs into the next
 * test. Subclasses drive loads through buildAndLoad or ServiceHost and read the results back
 * through the configured processor.
 */
package wiki.depasquale.datahunter;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

import host.ServiceHost;
import rx.subjects.BehaviorSubject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a new app process: Robolectric keeps the library's statics between tests, so they
 * are set back to their first values.
 */
public abstract class AppProcess {
    protected Application app;

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each class holds its singleton in a static field named instance; it is nulled here so
        // that no service from an earlier test still counts as running.
        for (Class<?> c : new Class<?>[]{DataHunter.class, Retrievr.class, NetRetrievr.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        DataHunter.Constants.heavyClasses = new ArrayList<>();
        DataHunter.Constants.processor = new DataProcessor();
        DataHunter.Constants.restBases = new ArrayList<>();
        DataHunter.Constants.shouldAutoUpdate = true;
        DataHunter.Constants.subject = BehaviorSubject.create();
        DataHunter.Constants.updateOnlyOnWifi = false;
        DataHunter.Constants.updateOnlyOnWifiSelectively = false;
        // One hour is the alarm interval that a build without setRetryDelay gets, as
        // alarmRepeatsOnceAndReloads checks.
        DataHunter.Constants.RETRY_DELAY = 1000 * 60 * 60;
        setWifi(false);
    }

    @After
    public void endProcess() {
        ServiceHost.settle();
    }

    /**
     * Builds with the given options and runs the forced first load to its end.
     */
    protected void buildAndLoad(DataHunter.Builder builder) {
        builder.build();
        // build only sends the forced first load as a broadcast; ServiceHost.run delivers it and
        // runs the services until the data is saved.
        ServiceHost.run();
    }

    protected void setWifi(boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    protected <T> T saved(Class<T> clazz) {
        return DataHunter.Constants.processor.puke(app, clazz);
    }

    protected int savedSample() {
        return saved(Fixtures.Sample.class).fetch;
    }

    protected int savedPart() {
        return saved(Fixtures.Part[].class)[0].fetch;
    }
}
