/*
 * Drives the library end to end as an app would. Each test builds DataHunter, lets ServiceHost
 * play Android's part, and checks the outcome through the saved data, the class-change stream, the
 * alarm shadow or the wake lock. Fixtures' fetch counter only grows, so a newer fetch shows up as
 * a larger saved number rather than an exact one.
 */
package wiki.depasquale.datahunter;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.ServiceHost;
import rx.subjects.BehaviorSubject;
import wiki.depasquale.datahunter.rest.RestBase;
import wiki.depasquale.datahunter.util.DataReadyListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each job of the library, as an app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHunterJobsTest extends AppProcess {

    @Test
    public void buildSendsForcedFirstLoadAndSchedulesAlarm() {
        // Twenty minutes passes the ten-minute minimum, and the same value must come back as the
        // alarm's interval.
        DataHunter.config(app).setRetryDelay(20 * 60 * 1000).build();
        // settle, not run: run would consume and clear the recorded service start checked below,
        // while settle only delivers the broadcast whose receiver asks for NetRetrievr.
        ServiceHost.settle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetRetrievr.class.getName(), started.getComponent().getClassName());
        assertEquals(DataHunter.Constants.broadcastActionForce, started.getAction());
        assertEquals(20 * 60 * 1000, alarms().getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void scanRegistersIncludedAndHeavyClasses() {
        DataHunter.config(app).build();
        ServiceHost.settle();

        List<Class<?>> registered = new ArrayList<>();
        for (RestBase restBase : DataHunter.Constants.restBases)
            registered.add(restBase.getClass());
        // contains is used rather than an exact list, because the scan sees every compiled test
        // class, DataHunterExample's source included.
        assertTrue(registered.contains(Fixtures.SampleSource.class));
        assertTrue(registered.contains(Fixtures.PartSource.class));
        // Only PartSource carries Heavy, so exactly one heavy class is expected.
        assertEquals(1, DataHunter.Constants.heavyClasses.size());
        assertEquals(Fixtures.PartSource.class, DataHunter.Constants.heavyClasses.get(0));
    }

    @Test
    public void fetchSavesEachItemUnderItsHunterAndStopsServices() {
        List<Boolean> heldWhileSaving = new ArrayList<>();
        // Records whether the wake lock is held at each class-change emission; the assertion on it
        // below proves that every save happens under the lock.
        DataHunter.getClassChangeObservable()
                .subscribe(changed -> heldWhileSaving.add(ShadowPowerManager.getLatestWakeLock().isHeld()));
        buildAndLoad(DataHunter.config(app));

        assertNotNull(saved(Fixtures.Sample.class));
        assertEquals(1, saved(Fixtures.Part[].class).length);
        assertFalse(heldWhileSaving.contains(false));
        // Both services stopped themselves and ServiceHost destroyed them, which leaves no
        // instance. The sticky-restart call after these checks passes only if onStartCommand
        // accepts a null intent without throwing.
        assertNull(NetRetrievr.getInstance());
        assertNull(Retrievr.getInstance());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A sticky restart brings no intent.
        Robolectric.buildService(NetRetrievr.class).create().get().onStartCommand(null, 0, 1);
    }

    @Test
    public void reloadFetchesEveryClass() {
        buildAndLoad(DataHunter.config(app));
        int sample = savedSample();
        int part = savedPart();

        // reload only queues a broadcast, so nothing is fetched until ServiceHost.run delivers it.
        DataHunter.reload();
        ServiceHost.run();

        assertTrue(savedSample() > sample);
        assertTrue(savedPart() > part);
    }

    @Test
    public void reloadOfClassesFetchesOnlyThose() {
        buildAndLoad(DataHunter.config(app));
        int sample = savedSample();
        int part = savedPart();

        DataHunter.reload(Fixtures.PartSource.class);
        ServiceHost.run();

        // Sample's number stays the same because only PartSource was named.
        assertEquals(sample, savedSample());
        assertTrue(savedPart() > part);
    }

    @Test
    public void gracefulReloadWaitsForWifiWhenUpdatingOnlyOnWifi() {
        buildAndLoad(DataHunter.config(app).setUpdateOnlyOnWifi(true));
        // The first load is forced, so it ran without WiFi.
        int sample = savedSample();

        // AppProcess selected a mobile network, so this graceful reload must fetch nothing.
        DataHunter.gracefulReload();
        ServiceHost.run();
        assertEquals(sample, savedSample());

        // With WiFi, the same call fetches again.
        setWifi(true);
        DataHunter.gracefulReload();
        ServiceHost.run();
        assertTrue(savedSample() > sample);
    }

    @Test
    public void alarmRepeatsOnceAndReloads() {
        buildAndLoad(DataHunter.config(app));
        int sample = savedSample();
        // A second schedule would take the new interval.
        DataHunter.config(app).overrideRetryDelay(1000);
        // overrideRetryDelay set 1000 ms without building. After setWakelock, the single alarm
        // still has the one-hour interval, which shows that no second schedule took place.
        Internal.setWakelock(app);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertEquals(60 * 60 * 1000, scheduled.get(0).getIntervalMs());

        // Firing the repeating alarm is enough to start a reload, which ServiceHost.run then
        // carries out.
        alarms().fireAlarm(scheduled.get(0));
        ServiceHost.run();
        assertTrue(savedSample() > sample);
    }

    @Test
    public void getDataOfHandsBackTheSavedObject() {
        buildAndLoad(DataHunter.config(app));
        AtomicReference<Fixtures.Sample> read = new AtomicReference<>();
        BehaviorSubject<Fixtures.Sample> subject = BehaviorSubject.create();

        DataHunter.getDataOf(Fixtures.Sample.class, (DataReadyListener<Fixtures.Sample>) read::set);
        DataHunter.getDataOf(Fixtures.Sample.class, subject);
        // The read reaches the listener and the subject only once the loopers run, hence settle
        // before the checks.
        ServiceHost.settle();

        assertEquals(savedSample(), read.get().fetch);
        assertEquals(savedSample(), subject.getValue().fetch);
    }

    @Test
    public void classChangeObservableEmitsSavedClassesAndReplaysTheLast() {
        List<Class<?>> changed = new ArrayList<>();
        DataHunter.getClassChangeObservable().subscribe(changed::add);
        buildAndLoad(DataHunter.config(app));

        assertTrue(changed.contains(Fixtures.Sample.class));
        assertTrue(changed.contains(Fixtures.Part[].class));
        AtomicReference<Class<?>> replayed = new AtomicReference<>();
        // The stream behaves as a BehaviorSubject, so a late subscriber gets the last saved class
        // at once, without waiting for another save.
        DataHunter.getClassChangeObservable().subscribe(replayed::set);
        assertEquals(changed.get(changed.size() - 1), replayed.get());
    }

    @Test
    public void customProcessorSavesAndReads() {
        Map<Class<?>, Object> memory = new HashMap<>();
        DataProcessor processor = new DataProcessor() {
            @Override
            public <T> void digest(Context context, T t, Class<?> to) {
                // Stores each value under its target class, so puke finds the object under the
                // class it is asked for.
                memory.put(to, t);
            }

            @Override
            public <T> T puke(Context context, Class<T> clazz) {
                return clazz.cast(memory.get(clazz));
            }
        };
        buildAndLoad(DataHunter.config(app).setProcessor(processor));
        AtomicReference<Fixtures.Sample> read = new AtomicReference<>();

        DataHunter.getDataOf(Fixtures.Sample.class, (DataReadyListener<Fixtures.Sample>) read::set);
        ServiceHost.settle();

        // assertSame shows that the listener gets the very object that was digested, and the file
        // check shows that nothing went to the datahunter folder in the app's files.
        assertSame(memory.get(Fixtures.Sample.class), read.get());
        assertFalse(new File(app.getFilesDir(), "datahunter/sample").exists());
    }
}
