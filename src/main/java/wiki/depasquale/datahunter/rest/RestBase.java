package wiki.depasquale.datahunter.rest;

import rx.Observable;

/**
 * A REST source of the app. Classes implementing it and annotated with {@link Include} need a
 * public no-argument constructor; every item that {@link #get()} emits is saved under the class
 * its {@link Hunter} annotation names.
 */
public interface RestBase {
    /**
     * @return Observable emitting the downloaded data
     */
    Observable<?> get();
}
