package wiki.depasquale.datahunter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import rx.subjects.BehaviorSubject;

import wiki.depasquale.datahunter.exception.UnimplementedException;
import wiki.depasquale.datahunter.rest.Heavy;
import wiki.depasquale.datahunter.rest.Include;
import wiki.depasquale.datahunter.rest.RestBase;
import wiki.depasquale.datahunter.util.DataReadyListener;

/**
 * Internal helper class to support {@link DataHunter}
 */
class InternalRetrievr {
	/**
	 * Created on first use and shared by the class scan and all data reads, so these run one at a
	 * time in the order they were posted.
	 */
	private static Handler handler = null;

	private InternalRetrievr() {
	}

	/**
	 * Lists the classes in the app's dex file, instantiating those annotated with Include and
	 * recording those annotated with Heavy.
	 */
	private static List<RestBase> getAllAnnotatedClasses(Context context) throws IOException {
		String packageName = context.getPackageName();
		List<RestBase> classes = new ArrayList<>();
		DexFile df = new DexFile(context.getPackageCodePath());
		for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
			String className = iter.nextElement();
			// This is a substring match, not a prefix match, and classes that do not contain the
			// package name are never registered.
			if (className.contains(packageName)) {
				try {
					Class<?> potentialClass = Class.forName(className);
					for (Annotation a : potentialClass.getAnnotations()) {
						if (a instanceof Include)
							try { classes.add((RestBase) potentialClass.getConstructor().newInstance()); } catch (ClassCastException cls) {
								// An Include class that is not a RestBase stops the whole scan. A
								// class without a public no-arg constructor is only logged and
								// skipped.
								throw new UnimplementedException("Class " + potentialClass.getName() + " has no implementation of " + RestBase.class.getSimpleName());
							} catch (IllegalAccessException e) { throw new RuntimeException("Class " + potentialClass.getName() + " has to be public!"); }
						else if (a instanceof Heavy)
							DataHunter.Constants.heavyClasses.add(potentialClass);
					}
				} catch (InstantiationException e) {
					// These failures skip only the current class, and the scan goes on with the
					// next one.
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		df.close();
		return classes;
	}

	static void getClassesAsync(Context context) {
		getHandler().post(() -> {
			try {
				// The list is replaced in one assignment. On IOException it keeps its previous
				// value.
				DataHunter.Constants.restBases = getAllAnnotatedClasses(context);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	private static Handler getHandler() {
		if (handler == null) {
			// The thread is started once and never quit.
			HandlerThread fetchThread = new HandlerThread("FetchThread", Process.THREAD_PRIORITY_FOREGROUND);
			fetchThread.start();
			handler = new Handler(fetchThread.getLooper());
		}
		return handler;
	}

	/**
	 * Get local data of the class given
	 *
	 * @param context Context of the activity
	 * @param cls     Class to get the data for
	 * @return The local data or null if no data is saved
	 */
	protected static <T> T of(Context context, Class<T> cls) {
		// Returns null when nothing is saved, and throws MalformedResultException when the saved
		// data does not parse.
		return DataHunter.Constants.processor.puke(context, cls);
	}

	/**
	 * Retrieve local stored data async for the class given
	 *
	 * @param context  Context of the activity
	 * @param c        Class to retrieve the data for
	 * @param listener DataReadyListener to get the data back
	 */
	static <T> void retrieveDataAsync(Context context, Class<T> c, DataReadyListener<T> listener) {
		// The listener is called on FetchThread, not on the main thread, and may receive null.
		getHandler().post(() -> listener.dataReady(of(context, c)));
	}

	/**
	 * Retrieve local stored data async for the class given
	 *
	 * @param context Context of the activity
	 * @param c       Class to retrieve the data for
	 * @param subject BehaviorSubject which gets notified as soon as the data is ready
	 */
	static <T> void retrieveDataAsync(Context context, Class<T> c, BehaviorSubject<T> subject) {
		// Emits null into the subject when nothing is saved.
		getHandler().post(() -> subject.onNext(of(context, c)));
	}
}
