/*
 * Drives the activity as the native side would: install binds a StandInStore under the billing
 * intent, launch creates the activity, and request sends one JSON line, waits with settle, then
 * runs any screens it started and feeds their results back. The tests share these helpers and the
 * static controller, and start uses them as a host over a file of requests.
 */
package com.velletor.sig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.StandInStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** The host: mvn test -Dtest=Start -Drequests=FILE sends each line of FILE to callOut60. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * The activity from the latest launch; request and the tests act on it.
	 */
	static ActivityController<SIGRaMatSlot> controller;

	@Test
	public void start() throws Exception {
		install(goldPacks());
		launch();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
			request(line);
		}
		// Tearing down after the last request lets the activity's destroy path run.
		controller.pause().stop().destroy();
	}

	/** The store's catalog: the five gold packs that the game sells. */
	static StandInStore goldPacks() {
		return new StandInStore(RuntimeEnvironment.getApplication(), Map.of(
				"sig.and.golditem.pack1", new String[] {"Gold pack 1", "$0.99"},
				"sig.and.golditem.pack2", new String[] {"Gold pack 2", "$1.99"},
				"sig.and.golditem.pack3", new String[] {"Gold pack 3", "$4.99"},
				"sig.and.golditem.pack4", new String[] {"Gold pack 4", "$9.99"},
				"sig.and.golditem.pack5", new String[] {"Gold pack 5", "$19.99"}));
	}

	/** Installs the store on the device, as the store app would, and sends logs to stdout. */
	static void install(StandInStore store) {
		ShadowLog.stream = System.out;
		// Must match the intent IabHelper binds with, action and package, or the bind finds no
		// service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "StandInStore"), store);
	}

	static SIGRaMatSlot launch() throws InterruptedException {
		// setup runs create, start and resume; settle then lets background work started meanwhile,
		// and its posted callbacks, finish.
		controller = Robolectric.buildActivity(SIGRaMatSlot.class).setup();
		settle();
		return controller.get();
	}

	/**
	 * Sends one request as the native side does, then opens each screen that it started and hands
	 * a screen's result back when it was started for one. Returns the started intents.
	 */
	static List<Intent> request(String line) throws Exception {
		SIGRaMatSlot.callOut60(line);
		settle();
		List<Intent> intents = new ArrayList<>();
		for (IntentForResult started; (started = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
			Intent intent = started.intent;
			intents.add(intent);
			System.out.println("started " + intent + " " + intent.getExtras());
			// Implicit intents such as view or dial have no component to build, so they are only
			// recorded.
			if (intent.getComponent() == null)
				continue;
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			// startActivity goes through startActivityForResult with -1, so only screens started
			// for a result hand one back.
			if (started.requestCode >= 0) {
				shadowOf(controller.get()).callOnActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
				settle();
			}
		}
		return intents;
	}

	/** Waits for the background work that AsyncTask runs, then for the main looper. */
	static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute uses SERIAL_EXECUTOR, one task at a time in order, so this latch opens
		// only after earlier queued work ends; background work started by the idled callbacks is
		// not awaited.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
