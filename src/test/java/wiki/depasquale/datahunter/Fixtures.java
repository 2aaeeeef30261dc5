/*
 * SampleSource and PartSource are the Include sources the class scan finds. Only PartSource is
 * Heavy, and Part's data is saved as an array.
 */
package wiki.depasquale.datahunter;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import wiki.depasquale.datahunter.rest.Heavy;
import wiki.depasquale.datahunter.rest.Hunter;
import wiki.depasquale.datahunter.rest.Include;
import wiki.depasquale.datahunter.rest.RestBase;

/**
 * The REST sources and data of a test app. Every fetch takes the next number, so a saved number
 * tells which fetch wrote it.
 */
public class Fixtures {
    /**
     * Shared and never reset between tests, so the numbers keep growing across the whole run;
     * tests compare them and never expect exact values.
     */
    static final AtomicInteger fetches = new AtomicInteger();

    @Hunter(Sample.class)
    public static class Sample {
        final int fetch;

        Sample(int fetch) {
            this.fetch = fetch;
        }
    }

    /**
     * PartSource emits Part arrays, and the tests read them back under Part[].class.
     */
    @Hunter(Part[].class)
    public static class Part {
        final int fetch;

        Part(int fetch) {
            this.fetch = fetch;
        }
    }

    @Include
    public static class SampleSource implements RestBase {
        @Override
        public Observable<Sample> get() {
            // fromCallable defers the increment to each subscription, so every fetch takes a fresh
            // number.
            return Observable.fromCallable(() -> new Sample(fetches.incrementAndGet()));
        }
    }

    @Include
    @Heavy
    public static class PartSource implements RestBase {
        @Override
        public Observable<Part[]> get() {
            return Observable.fromCallable(() -> new Part[]{new Part(fetches.incrementAndGet())});
        }
    }
}
