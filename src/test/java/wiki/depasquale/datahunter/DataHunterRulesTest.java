/*
 * Checks the limits and failure paths beneath the jobs, each test running on a process freshly
 * reset by AppProcess. Several tests compare saved fetch numbers before and after an action to
 * prove that a load did or did not run.
 */
package wiki.depasquale.datahunter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import host.ServiceHost;
import wiki.depasquale.datahunter.exception.MalformedResultException;
import wiki.depasquale.datahunter.exception.UnimplementedException;
import wiki.depasquale.datahunter.util.DataReadyListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The rules and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHunterRulesTest extends AppProcess {

    @Test
    public void retryDelayOptionsReachTheAlarm() {
        // 599,999 ms, one below ten minutes, is refused with exactly this message.
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> DataHunter.config(app).setRetryDelay(10 * 60 * 1000 - 1));
        assertEquals("retryDelay cannot be less than 10 minutes", refused.getMessage());

        // overrideRetryDelay skips that minimum, and build schedules the alarm straight away, so
        // 1000 ms shows up without running any service.
        DataHunter.config(app).overrideRetryDelay(1000).build();
        assertEquals(1000, alarms().getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void noAlarmWithoutAutoUpdate() {
        buildAndLoad(DataHunter.config(app).setAutoUpdate(false));

        // With auto update off, no alarm is scheduled even after the first load.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void laterBuildSendsNoLoadWhileRetrievrRuns() {
        buildAndLoad(DataHunter.config(app));
        int sample = savedSample();
        // A Retrievr of an earlier load still runs.
        Robolectric.buildService(Retrievr.class).create();

        // The earlier Retrievr has been created and is still running, so this build must send no
        // new load and the saved number stays the same.
        DataHunter.config(app).build();
        ServiceHost.run();

        assertEquals(sample, savedSample());
    }

    @Test
    public void selectiveWifiHoldsBackOnlyHeavyClasses() {
        buildAndLoad(DataHunter.config(app).setUpdateOnlyOnWifi(true).setUpdateOnlyOnWifiSelectively(true));
        int sample = savedSample();
        int part = savedPart();

        // On a mobile network only the Heavy PartSource is held back; Sample is still fetched.
        DataHunter.gracefulReload();
        ServiceHost.run();
        assertTrue(savedSample() > sample);
        assertEquals(part, savedPart());

        setWifi(true);
        DataHunter.gracefulReload();
        ServiceHost.run();
        assertTrue(savedPart() > part);
    }

    @Test
    public void unknownClassNameReloadsEveryClass() {
        buildAndLoad(DataHunter.config(app));
        int sample = savedSample();
        int part = savedPart();

        // The extra is a JSON array of class names; a name that resolves to no class makes the
        // receiver fall back to reloading every source.
        Receivr.sendBroadcast(app, DataHunter.Constants.broadcastActionForce, "[\"no.such.Source\"]");
        ServiceHost.run();

        assertTrue(savedSample() > sample);
        assertTrue(savedPart() > part);
    }

    @Test
    public void getDataOfGivesNullWhenNothingIsSaved() {
        DataHunter.config(app).build();
        // The value starts non-null, so a null afterwards proves the listener ran and was given
        // null. build alone only records the NetRetrievr start, so nothing was ever fetched.
        AtomicReference<Fixtures.Sample> read = new AtomicReference<>(new Fixtures.Sample(0));

        DataHunter.getDataOf(Fixtures.Sample.class, (DataReadyListener<Fixtures.Sample>) read::set);
        ServiceHost.settle();

        assertNull(read.get());
    }

    @Test
    public void savedDataOfAnotherShapeIsMalformed() {
        DataProcessor processor = new DataProcessor();
        // Saves a String under Sample's class, so reading it back as Sample cannot fit.
        processor.digest(app, "text", Fixtures.Sample.class);

        assertThrows(MalformedResultException.class, () -> processor.puke(app, Fixtures.Sample.class));
    }

    @Test
    public void itemWithoutHunterSavesNothing() {
        Retrievr retrievr = Robolectric.buildService(Retrievr.class).create().get();

        // Fixtures itself has no Hunter annotation. The throw comes before any file is written or
        // any class change is emitted, as the next two checks show.
        assertThrows(UnimplementedException.class, () -> retrievr.predigest(new Fixtures()));
        assertFalse(new File(app.getFilesDir(), "datahunter").exists());
        assertFalse(DataHunter.Constants.subject.hasValue());
    }
}
