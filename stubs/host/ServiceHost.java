// Host stand-in: Android starts and binds the services that DataHunter asks for, where Robolectric
// only records those requests. This does Android's part under Robolectric and waits out the
// library's threads.
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import wiki.depasquale.datahunter.NetRetrievr;
import wiki.depasquale.datahunter.Retrievr;

import static org.robolectric.Shadows.shadowOf;

public final class ServiceHost {
    private ServiceHost() {
    }

    /**
     * Delivers the pending broadcasts, starts NetRetrievr where a Receivr asked for it, starts the
     * Retrievr that NetRetrievr asks for and hands its binder to NetRetrievr's bind, waits until
     * the library's threads are idle, then destroys the services that stopped themselves.
     */
    public static void run() {
        settle();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Only the first recorded start is taken, and it is always run as NetRetrievr whatever its
        // component, whereas Android starts each requested service by its own component.
        Intent netIntent = shadowApp.getNextStartedService();
        if (netIntent != null) {
            ServiceController<Retrievr> retrievr = Robolectric.buildService(Retrievr.class);
            // Retrievr's binder is taken before the service is created, unlike Android, which
            // creates a service before calling its onBind.
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, Retrievr.class),
                    retrievr.get().onBind(null));
            // Called directly, as the controller's startCommand would run the main looper and so
            // connect NetRetrievr before Retrievr is created, which Android never does.
            ServiceController<NetRetrievr> net = Robolectric.buildService(NetRetrievr.class, netIntent).create();
            net.get().onStartCommand(netIntent, 0, 1);
            Intent retrieverIntent = shadowApp.getNextStartedService();
            if (retrieverIntent != null)
                retrievr.withIntent(retrieverIntent).create().startCommand(0, 1);
            shadowApp.clearStartedServices();
            settle();
            // A stopped service is destroyed once no binding holds it, so Retrievr goes after
            // NetRetrievr, which unbinds it.
            if (shadowOf(net.get()).isStoppedBySelf()) {
                net.destroy();
                if (shadowOf(retrievr.get()).isStoppedBySelf())
                    retrievr.destroy();
            }
        }
        settle();
    }

    /**
     * Runs every looper, the main one and the library's threads, until none has work left.
     */
    public static void settle() {
        boolean idle;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
            idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers())
                idle &= shadowOf(looper).isIdle();
        } while (!idle);
    }
}
