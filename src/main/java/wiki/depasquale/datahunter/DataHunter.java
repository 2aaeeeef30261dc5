package wiki.depasquale.datahunter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;

import wiki.depasquale.datahunter.exception.UnimplementedException;
import wiki.depasquale.datahunter.rest.RestBase;
import wiki.depasquale.datahunter.util.DataReadyListener;

/**
 * Static entry point for the library. A single instance holds the context used by the static
 * calls, so every method that calls getInstance() needs Builder.build() to have run first.
 */
public class DataHunter {
    /**
     * Lint flags a static field holding a Context, and this instance keeps its context for the
     * life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static DataHunter instance;
    protected Context context;

    private DataHunter(Context context) {
        this.context = context;
        // The class scan runs on a background thread, so Constants.restBases stays the initial
        // empty list until the scan finishes.
        InternalRetrievr.getClassesAsync(context);
    }

    /**
     * Base Builder
     *
     * @param context Activity context to be used
     * @return Builder
     */
    public static Builder config(Context context) {
        return new Builder(context);
    }

    /**
     * Get an observable to get notified when data has been fetched and saved for a given class.
     *
     * @return Observable
     */
    public static Observable<Class<?>> getClassChangeObservable() {
        // Backed by a BehaviorSubject, so a new subscriber immediately receives the last class
        // that was saved, if any.
        return Constants.subject;
    }

    /**
     * Get a BehaviorSubject to retrieve the data directly
     *
     * @param clazz   The class to retrieve data for.
     * @param subject BehaviorSubject to save the data in
     */
    public static <T> void getDataOf(Class<T> clazz, BehaviorSubject<T> subject) {
        InternalRetrievr.retrieveDataAsync(getInstance().context, clazz, subject);
    }

    /**
     * Retrieve the data saved for the given class asynchronously.
     *
     * @param clazz    The class to retrieve data for.
     * @param listener DataReadyListener to get the data back
     */
    public static <T> void getDataOf(Class<T> clazz, DataReadyListener<T> listener) {
        InternalRetrievr.retrieveDataAsync(getInstance().context, clazz, listener);
    }

    /**
     * Null until Builder.build() has run, and callers dereference it without a check.
     */
    protected static DataHunter getInstance() {
        return instance;
    }

    /**
     * Gets the corresponding service Intent for the kind and context given.
     *
     * @param kind    Kind of service
     * @param context Context for the Intent
     * @return Intent for the service
     */
    static Intent getServiceIntent(Kind kind, Context context) {
        switch (kind) {
            case RETRIEVER:
                return new Intent(context, Retrievr.class);
            default:
                // Only RETRIEVER is mapped, so a new Kind without a case here throws.
                throw new UnimplementedException("Kind of " + kind + " is unknown to this method.");
        }
    }

    /**
     * Send a broadcast to reload the data without forcing it.
     */
    public static void gracefulReload() {
        Receivr.sendBroadcast(getInstance().context, Constants.broadcastAction);
    }

    private static void init(Context context) {
        // Only the first build() creates the instance, and later builds keep the first context.
        if (DataHunter.getInstance() == null)
            instance = new DataHunter(context);
        // A forced full load is sent only while no Retrievr exists in this process.
        if (Retrievr.getInstance() == null)
            Receivr.sendBroadcast(DataHunter.getInstance().context, Constants.broadcastActionForce);
    }

    /**
     * Send a broadcast to force a data reload of all classes.
     */
    public static void reload() {
        Receivr.sendBroadcast(DataHunter.getInstance().context, Constants.broadcastActionForce);
    }

    /**
     * Send a broadcast to force a data reload for a set of classes given.
     *
     * @param clazz Data to be reloaded - forced
     */
    public static void reload(Class<?>... clazz) {
        List<String> classes = new ArrayList<>();
        // Names rather than Class objects are sent so they fit a JSON string extra, for example
        // ["com.example.Foo"]. Receivr resolves them again with Class.forName. A call with no
        // arguments sends "[]", which becomes an empty filter that matches nothing, so nothing is
        // fetched.
        for (Class aClazz : clazz)
            classes.add(aClazz.getName());
        Receivr.sendBroadcast(DataHunter.getInstance().context, Constants.broadcastActionForce, new Gson().toJson(classes));
    }

    enum Kind {
        RETRIEVER
    }

    /**
     * Process-wide mutable settings. They are written by Builder and by the class scan, and read
     * by the services.
     */
    static class Constants {
        /**
         * Classes annotated with Heavy, which may be updated only on WiFi.
         */
        static List<Class> heavyClasses = new ArrayList<>();
        /**
         * Broadcast Action to start localBroadcastReceiver to reload data
         */
        static final String broadcastAction = "wiki.depasquale.datahunter.GATHER_DATA";
        /**
         * Broadcast Action to start localBroadcastReceiver to force reload data
         */
        static final String broadcastActionForce = "wiki.depasquale.datahunter.GATHER_DATA_FORCE";

        /**
         * Corresponding process of this {@link DataHunter} software which accesses file system and
         * does the manipulation of the saving and retrieving data.
         */
        static DataProcessor processor = new DataProcessor();
        /**
         * List of annotated classes which will be queried periodically.
         */
        static List<RestBase> restBases = new ArrayList<>();
        /**
         * Whether or not wake locks should be set.
         */
        static boolean shouldAutoUpdate = true;
        /**
         * Subject which notifies external components when classes were fetched and saved to file
         * system.
         */

        static BehaviorSubject<Class<?>> subject = BehaviorSubject.create();

        /**
         * Whether or not to only download data when the WiFi is on
         */
        static boolean updateOnlyOnWifi = false;

        /**
         * Whether or not to only download data when the WiFi is on. It only applies to classes
         * with the Heavy annotation and takes precedence over {@link #updateOnlyOnWifi}.
         */
        static boolean updateOnlyOnWifiSelectively = false;

        /**
         * Repeat interval of the update alarm in ms. The default is one hour.
         */
        static long RETRY_DELAY = 1000 * 60 * 60;
    }

    /**
     * Builder class for setting up the static {@link DataHunter} class
     */
    public static class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Build the static configuration into the {@link DataHunter} class
         */
        public void build() {
            // init has to run first because setWakelock is passed the instance's context.
            DataHunter.init(this.context);
            if (Constants.shouldAutoUpdate)
                Internal.setWakelock(DataHunter.getInstance().context);
        }

        /**
         * Overwrite the WakeLock delay of 1 hour per default without any minimum check.
         *
         * @param retryDelay Delay in ms
         * @return Builder object
         */
        public Builder overrideRetryDelay(long retryDelay) {
            // Any value is accepted here. An alarm that is already scheduled keeps its old
            // interval, because setWakelock schedules only when no alarm exists.
            Constants.RETRY_DELAY = retryDelay;
            return this;
        }

        /**
         * Whether or not to auto update data in a specific delay
         *
         * @param autoUpdate boolean setting
         * @return Builder
         */
        public Builder setAutoUpdate(boolean autoUpdate) {
            // Takes effect for the alarm only if it is set before build().
            Constants.shouldAutoUpdate = autoUpdate;
            return this;
        }

        /**
         * Set an instance of {@link DataProcessor} to be used to store and retrieve the data.
         *
         * @param processor Processor-Object
         * @return Builder
         */
        public Builder setProcessor(DataProcessor processor) {
            // Builder setters write static fields directly, so this applies to all later reads and
            // writes at once, even without build().
            Constants.processor = processor;
            return this;
        }

        /**
         * Set the delay for the backend WakeLock
         *
         * @param retryDelay Timespan in ms - at least 10 minutes
         * @return Builder
         */
        public Builder setRetryDelay(long retryDelay) {
            // The minimum is 10 * 60 * 1000 = 600000 ms.
            if (retryDelay < 10 * 60 * 1000)
                throw new RuntimeException("retryDelay cannot be less than 10 minutes");
            Constants.RETRY_DELAY = retryDelay;
            return this;
        }

        /**
         * Whether or not to update only when WiFi is detected.
         *
         * @param updateOnlyOnWifi boolean setting
         * @return Builder
         */
        public Builder setUpdateOnlyOnWifi(boolean updateOnlyOnWifi) {
            // Ignored for forced reloads, and ignored when updateOnlyOnWifiSelectively is true, as
            // Retrievr.canUpdate shows.
            Constants.updateOnlyOnWifi = updateOnlyOnWifi;
            return this;
        }

        /**
         * Whether or not to update only when WiFi is detected. Only occurs for classes annotated
         * with Heavy.
         *
         * @param updateOnlyOnWifiSelectively boolean setting
         * @return Builder
         */
        public Builder setUpdateOnlyOnWifiSelectively(boolean updateOnlyOnWifiSelectively) {
            Constants.updateOnlyOnWifiSelectively = updateOnlyOnWifiSelectively;
            return this;
        }
    }
}
