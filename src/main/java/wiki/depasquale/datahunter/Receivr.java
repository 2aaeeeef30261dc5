package wiki.depasquale.datahunter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * WakefulBroadcastReceiver implementation waking up the NetRetrievr and executing the data retrieval.
 * Included classes will be fetched and {@link DataProcessor} will write the data to the app's
 * files dir.
 */
public class Receivr extends WakefulBroadcastReceiver {
    /**
     * Extra key for a String holding a JSON list of class names whose data should be reloaded.
     */
    protected static String CLASSES = "dBeElvxASC";

    /**
     * Returns null on any failure, including a single unknown class name or a missing string.
     * Callers treat null as "no filter", which means a full reload.
     */
    private static Class[] getClasses(String extra) {
        try {
            List<String> classes = new Gson().fromJson(extra, new TypeToken<List<String>>(){}.getType());
            Class[] clsArray = new Class[classes.size()];
            for(int i = 0; i < clsArray.length; i++)
                clsArray[i] = Class.forName(classes.get(i));

            return clsArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get extra information as a list of Classes if wanted.
     * @param intent Intent holding the extra
     * @return Array of Classes or null
     */
    protected static Class[] getExtras(Intent intent) {
        if (intent == null) return null;
        return intent.hasExtra(CLASSES) ? getClasses(intent.getStringExtra(CLASSES)) : null;
    }

    protected static Intent getIntent(String broadcastAction) {
        return new Intent(broadcastAction);
    }

    /**
     * Verify if the data should be forcefully updated.
     * @param intent Received intent
     * @return true if the action is the force action
     */
    protected static boolean isForce(Intent intent) {
        // Uses contains rather than equals, so an action that merely includes the force action is
        // also forced.
        return intent != null && intent.getAction() != null && intent.getAction().contains(
                DataHunter.Constants.broadcastActionForce);
    }

    protected static void sendBroadcast(Context context, String broadcastAction) {
        sendBroadcast(context, broadcastAction, null);
    }

    /**
     * The json is a list of class names, for example ["com.example.Foo"], stored under CLASSES.
     */
    protected static void sendBroadcast(Context context, String broadcastAction, String json) {
        Intent intent = getIntent(broadcastAction);
        if (json != null) intent.putExtra(CLASSES, json);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two library actions are handled, and any other action is ignored.
        if (intent.getAction().equals(DataHunter.Constants.broadcastAction)
                || intent.getAction().equals(DataHunter.Constants.broadcastActionForce)) {
            // Every reload schedules the alarm again if none exists.
            Internal.setWakelock(context);
            Intent srvIntent = new Intent(context, NetRetrievr.class);
            srvIntent.setAction(intent.getAction());
            if (intent.hasExtra(CLASSES))
                srvIntent.putExtra(CLASSES, intent.getStringExtra(CLASSES));

            // Only the first delivery starts NetRetrievr under a wake lock. While it is alive,
            // later intents are handed over directly without taking another wake lock.
            if (NetRetrievr.getInstance() == null)
                startWakefulService(context, srvIntent);
            else NetRetrievr.getInstance().handleIntent(srvIntent);
        }
    }
}
