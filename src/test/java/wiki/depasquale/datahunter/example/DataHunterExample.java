/*
 * Walks through an app's use of the library. It prints each save of Visits, builds with a
 * 30-minute retry delay and runs the forced first load. It then reads the result through a
 * listener, reloads only VisitsSource, and reads again through a subject. It asserts nothing; the
 * printed count rises from the first read to the second.
 */
package wiki.depasquale.datahunter.example;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import host.ServiceHost;
import rx.Observable;
import rx.subjects.BehaviorSubject;
import wiki.depasquale.datahunter.DataHunter;
import wiki.depasquale.datahunter.rest.Hunter;
import wiki.depasquale.datahunter.rest.Include;
import wiki.depasquale.datahunter.rest.RestBase;
import wiki.depasquale.datahunter.util.DataReadyListener;

/**
 * An app that uses DataHunter, as Robolectric hosts it. Run it with
 * {@code mvn -q test -Dtest=DataHunterExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHunterExample {

    /**
     * The app's data: how often its source was visited, and when.
     */
    @Hunter(Visits.class)
    public static class Visits {
        int count;
        String fetchedAt;

        @Override
        public String toString() {
            return "Visits{count=" + count + ", fetchedAt=" + fetchedAt + "}";
        }
    }

    /**
     * The app's REST source, which counts each fetch.
     */
    @Include
    public static class VisitsSource implements RestBase {
        /**
         * Static, so the count survives from one fetch to the next and each fetch gets the next
         * value.
         */
        private static final AtomicInteger visits = new AtomicInteger();

        @Override
        public Observable<Visits> get() {
            return Observable.fromCallable(() -> {
                Visits result = new Visits();
                result.count = visits.incrementAndGet();
                result.fetchedAt = new Date().toString();
                return result;
            });
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Other classes saved during the load are filtered out, so only saves of Visits are
        // printed.
        DataHunter.getClassChangeObservable().filter(Visits.class::equals)
                .subscribe(changed -> System.out.println("Saved: " + changed.getSimpleName()));

        // Thirty minutes meets the ten-minute minimum. Selective WiFi holds back only Heavy
        // sources, and VisitsSource is not one.
        DataHunter.config(app)
                .setRetryDelay(30 * 60 * 1000)
                .setUpdateOnlyOnWifiSelectively(true)
                .build();
        // Android's part: deliver the first load's broadcast and start the services it asks for.
        ServiceHost.run();

        DataHunter.getDataOf(Visits.class, (DataReadyListener<Visits>) visits ->
                System.out.println("First load: " + visits));
        // The listener is only called once the loopers run.
        ServiceHost.settle();

        DataHunter.reload(VisitsSource.class);
        ServiceHost.run();

        // Subscribing before getDataOf means the printing subscriber sees the value as soon as it
        // arrives.
        BehaviorSubject<Visits> subject = BehaviorSubject.create();
        subject.subscribe(visits -> System.out.println("After reload: " + visits));
        DataHunter.getDataOf(Visits.class, subject);
        ServiceHost.settle();
    }
}
