/*
 * Robolectric tests of the game's purchase path. Each test binds a StandInStore in place of the
 * billing service through Start.install, launches the activity, sends JSON requests through
 * Start.request and checks the replies recorded by ShadowSIGRaMatSlot and the logs. A test that
 * skips install runs with no billing service at all.
 */
package com.velletor.sig;

import static com.velletor.sig.ShadowSIGRaMatSlot.replies;
import static com.velletor.sig.Start.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StandInStore;
import com.iap.IAPManager60;
import com.iap.util.IabHelper.IabAsyncInProgressException;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IAPManager60Test {
	/**
	 * Function 8 with index "0"; the purchase tests expect it to sell sig.and.golditem.pack1.
	 */
	private static final String BUY_PACK1 = "{\"functionName\":8,\"params\":[\"0\"]}";
	private StandInStore store;

	@Before
	public void setUp() {
		// replies is static, so it is emptied before each test; building goldPacks also makes this
		// store the one PurchaseScreen consults, until a test builds another.
		replies.clear();
		store = Start.goldPacks();
	}

	private static IAPManager60 iap() {
		// Read by reflection from the class's static field rather than from an activity instance.
		return ReflectionHelpers.getStaticField(SIGRaMatSlot.class, "iapManager60");
	}

	private static String logs() {
		return ShadowLog.getLogs().toString();
	}

	@Test
	public void setupWithStoreListsTheFivePacks() throws Exception {
		Start.install(store);
		Start.launch();
		assertTrue(logs().contains("In-app Billing is set up OK"));
		assertEquals(5, iap().SKU_ITEMS.size());
	}

	@Test
	public void withoutStoreSetupFailsAndTheAppRuns() throws Exception {
		Start.launch();
		assertTrue(logs().contains("Problem setting up In-app Billing"));
		request("{\"functionName\":4,\"params\":[]}");
		request("{\"functionName\":9,\"params\":[]}");
		// Function 4 gets no reply without billing, while function 9 still answers, as code 5.
		assertEquals(List.of("5 1"), replies);
	}

	@Test
	public void priceListRepliesTitlesAndPricesInSkuOrder() throws Exception {
		Start.install(new StandInStore(RuntimeEnvironment.getApplication(), Map.of(
				"sig.and.golditem.pack3", new String[] {"Chest", "$4.99"},
				"sig.and.golditem.pack1", new String[] {"Pouch", "$0.99"})));
		Start.launch();
		request("{\"functionName\":4,\"params\":[]}");
		// Titles and prices follow SKU order, pack1 before pack3, whatever order Map.of gives, and
		// SKUs missing from the catalog are left out.
		assertEquals(List.of("6 [\"Pouch\",\"Chest\"]", "7 [\"$0.99\",\"$4.99\"]"), replies);
	}

	@Test
	public void storeFailureOnDetailsReplies8() throws Exception {
		Start.install(new StandInStore(RuntimeEnvironment.getApplication(), Map.of()) {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				Bundle error = new Bundle();
				error.putInt("RESPONSE_CODE", 6);
				return error;
			}
		});
		Start.launch();
		request("{\"functionName\":4,\"params\":[]}");
		// A store code of 6 for details is answered with code 8 and an empty value.
		assertEquals(List.of("8 "), replies);
	}

	@Test
	public void unpaidPurchaseOpensStoreScreenAndSendsNothing() throws Exception {
		Start.install(store);
		Start.launch();
		List<Intent> started = request(BUY_PACK1);
		assertEquals(StandInStore.PurchaseScreen.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals("sig.and.golditem.pack1", started.get(0).getStringExtra("sku"));
		// Index 5 starts nothing with five packs on sale; by then request has handed back the
		// first screen's cancelled result.
		assertEquals(List.of(), request("{\"functionName\":8,\"params\":[\"5\"]}"));
		assertFalse(logs().contains("onIabPurchaseFinished"));
		assertEquals(List.of(), replies);
	}

	@Test
	public void paidPurchaseFailsSignatureCheckAndSendsNothing() throws Exception {
		Start.install(store);
		Start.launch();
		// Paid answers carry a signature that no app key verifies, so the purchase ends as a
		// failure.
		store.setPaid(true);
		request(BUY_PACK1);
		assertTrue(logs().contains("onIabPurchaseFinished -> isFailure"));
		assertEquals(List.of(), replies);
	}

	@Test
	public void purchaseInProgressBlocksOtherOperationsAndResults() throws Exception {
		Start.install(store);
		Start.launch();
		// Calling callOut60 directly skips request's replay of the store screen, so no result
		// arrives and the purchase flow stays open.
		SIGRaMatSlot.callOut60(BUY_PACK1);
		Start.settle();
		// The test expects 4711 to differ from the flow's request code, so the result is not
		// taken.
		assertFalse(iap().onActivityResult(4711, Activity.RESULT_OK, new Intent()));
		// startAsync throws before the null listener or the empty list is used.
		assertThrows(IabAsyncInProgressException.class, () -> iap().mHelper.queryInventoryAsync(true, List.of(), null));
		assertThrows(IabAsyncInProgressException.class, () -> iap().mHelper.dispose());
	}

	@Test
	public void closingDisposesHelperAndUnbindsStore() throws Exception {
		Start.install(store);
		Start.launch();
		IAPManager60 iap = iap();
		// Destroying the activity is expected to dispose the helper, null the field and unbind the
		// store's connection once.
		Start.controller.pause().stop().destroy();
		assertNull(iap.mHelper);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
