/*
 * Connects the app to a store billing service and passes the results to AppLicenses. startBilling
 * must run first: it records the contexts, then starts PurchasingService when the installer name
 * contains com.amazon.venezia and IabHelper otherwise. On the IabHelper path, setupListener
 * queries the inventory once setup succeeds, and inventoryListener stores it. The purchase methods
 * launch a flow with request code 10001 and a fresh payload; the result, passed in through
 * handleActivityResult, reaches purchaseListener, which checks the payload and stores the SKU.
 * setupDone decides whether the next startBilling runs setup again or only queries again.
 */
package com.valtaren.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valtaren.analytics.App;
import com.valtaren.logging.ErrorLogger;
import com.amazon.device.iap.PurchasingService;

import java.util.Calendar;
import java.util.HashSet;

public class BillingManager {

	/**
	 * Created by startSetup and null until then; the query and purchase methods check it before
	 * use.
	 */
	IabHelper iabHelper;

	/**
	 * Set by a successful setup or by Amazon startup, and cleared by a failed setup, a failed
	 * purchase launch or a disposed helper, so the next startBilling runs setup again.
	 */
	Boolean setupDone = false;
	Boolean inventoryReady = false;
	static Boolean amazonInstallCached = false;
	/**
	 * hostContext is used for toasts and applicationContext for preferences and logging; both are
	 * set by startBilling.
	 */
	Context hostContext = null;
	Context applicationContext = null;

	/**
	 * If the lookup throws, for example when no installer name is recorded, installer stays blank
	 * and the method returns false.
	 */
	public static boolean isInstalledFromAmazon(Context c) {
		String installer = "";
		try {
			installer += c.getPackageManager()
					.getInstallerPackageName(c.getPackageName()).toString();
		} catch (Exception e) {
		}

		return installer.contains("com.amazon.venezia");
	}

	/**
	 * Requires the Application object to be an App; any other class throws ClassCastException.
	 */
	public static BillingManager getBillingManager(Context c) {
		return ((App) c.getApplicationContext()).getComponents();
	}

	/**
	 * On success the whole inventory rewrites the stored flags through AppLicenses.saveInventory;
	 * on failure the stored flags are left as they were.
	 */
	IabHelper.OnInventoryListener inventoryListener = new IabHelper.OnInventoryListener() {
		@Override
		public void onInventoryLoaded(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				inventoryReady = false;
			} else {
				inventoryReady = true;
				AppLicenses.saveInventory(applicationContext, inventory);
			}
		}
	};

	/**
	 * The inventory is queried only after setup succeeds, with recheck set to false; on failure
	 * setupDone stays false, so startBilling will try again.
	 */
	IabHelper.OnSetupFinishedListener setupListener = new IabHelper.OnSetupFinishedListener() {
		@Override
		public void onSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				setupDone = false;
				ErrorLogger.logEvent(applicationContext,
						"MarketHelper", "V3 MarketSetup", "Error: "
								+ result.getMessage());

			} else {
				setupDone = true;
				try {
					queryPurchases(hostContext, false);
				} catch (Exception ex) {
					ex.printStackTrace();
					ErrorLogger.logEvent(applicationContext, "MarketHelper",
							"V3 MarketQueryError", "" + ex.getMessage());
				}
				ErrorLogger.logEvent(applicationContext,
						"MarketHelper", "V2 MarketSetup", "Success: "
								+ result.getMessage());
			}
		}
	};

	IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			if (iabHelper == null) {
				return;
			}
			if (result.isFailure()) {
				// Response 7 gets its own toast, -1005 is logged without a toast, and any other
				// failure shows the whole result.
				if (result.getResponse() == 7) {
					showToast("Item already owned.");
				} else if (result.getResponse() != -1005) {
					showToast("Error purchasing: " + result);
				}
				ErrorLogger.logEvent(
						applicationContext,
						"MarketHelper: "
								+ applicationContext.getPackageName(),
						"V3 Purchase Failure", "code: " + result);
				return;
			} else if (!verifyPurchase(purchase)) {
				showToast("Error purchasing. Authenticity verification failed.");
				ErrorLogger.logEvent(
						applicationContext,
						"MarketHelper: " + purchase.getPackageName(),
						"V3" + purchase.getSku(),
						"Verif failed - order:" + purchase.getOrderId());
				return;
			} else {
				AppLicenses.savePurchase(applicationContext, purchase.getSku());
				Calendar stamp = Calendar.getInstance();
				stamp.setTimeInMillis(purchase.getPurchaseTime());
				ErrorLogger.logEvent(applicationContext,
						"MarketHelper: " + purchase.getPackageName(),
						"V3 " + purchase.getSku(), "state:"
								+ purchase.getPurchaseState() + " order:"
								+ purchase.getOrderId() + " time:"
								+ stamp.getTime().toString());
			}
		}
	};

	/**
	 * When the installer check matches, the purchase goes through PurchasingService.purchase and
	 * the returned request is logged; otherwise it needs a non-null activity and iabHelper, and
	 * without them the call does nothing.
	 */
	public void purchaseFullApp(Activity activity) {
		if (isInstalledFromAmazon(activity)) {
			ErrorLogger.logEvent(activity, "MarketHelper", "Purchase Full Try",
					"amazon: "
							+ PurchasingService
									.purchase(
											AppLicenses.getFullAppSku(activity))
									.toString());
		} else {
			try {
				if (activity != null && iabHelper != null) {
					iabHelper
							.launchPurchaseFlow(activity,
									AppLicenses
											.getFullAppSku(applicationContext),
									10001, purchaseListener,
									AppLicenses
											.generatePayload(applicationContext));
					ErrorLogger.logEvent(activity, "MarketHelper",
							"Purchase Full Try", "1");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLogger.logEvent(activity,
						"MarketHelper", "Purchase Full Error",
						"google: " + e.getMessage());
				showToast(e.getMessage());
				// Clearing setupDone makes the next startBilling build a fresh helper; the other
				// purchase methods do the same.
				setupDone = false;
			}
		}
	}

	/**
	 * Does nothing when context or iabHelper is null; results arrive in inventoryListener.
	 */
	void queryPurchases(Context context, Boolean recheck) {
		try {
			if (context != null && iabHelper != null) {
				iabHelper.queryInventoryAsync(recheck, inventoryListener);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ErrorLogger.logEvent(context, "MarketHelper",
					"HelperQueryPurchases", "" + ex.getMessage());
		}
	}

	void showToast(String msg) {
		Toast.makeText(hostContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns true only when the helper handled the result; exceptions are swallowed and give
	 * false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean result = false;
		try {
			if (iabHelper != null) {
				if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
					result = true;
				}
			}
		} catch (Exception ex) {

		}
		return result;
	}

	/**
	 * Only the developer payload is checked, using the same rule as isValidLicense.
	 */
	boolean verifyPurchase(Purchase purchase) {
		return AppLicenses.isValidLicense(purchase.getDeveloperPayload());
	}

	/**
	 * For index 1, getNoAdsSku gives a blank SKU, and that SKU is still passed to the flow.
	 */
	public void purchaseAdsFree(Activity activity) {
		try {
			if (activity != null && iabHelper != null) {
				// Launch the purchase UI flow.
				// We will be notified of completion via purchaseListener
				iabHelper.launchPurchaseFlow(activity,
						AppLicenses.getNoAdsSku(applicationContext), 10001, purchaseListener,
						AppLicenses.generatePayload(applicationContext));
				ErrorLogger.logEvent(activity, "MarketHelper",
						"Purchase Ads Try", "google");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ErrorLogger.logEvent(activity, "MarketHelper",
					"Purchase Ads Error", "google: " + ex.getMessage());
			showToast(ex.getMessage());
			setupDone = false;
		}
	}

	/**
	 * Builds a new helper on every call, replacing any earlier one, with the key for the current
	 * app; setup continues in setupListener.
	 */
	void startSetup(Context context) {
		iabHelper = new IabHelper(context, AppLicenses.getPublicKey(context));
		iabHelper.enableDebugLogging(true);

		try {
			iabHelper.startSetup(setupListener);
		} catch (Exception ex) {
			ex.printStackTrace();

			ErrorLogger.logEvent(context, "MarketHelper",
					"V3HelperStartUpError", "" + ex.getMessage());
		}
	}

	public void purchaseFullWidgets(Activity activity) {
		try {
			if (activity != null && iabHelper != null) {
				// Launch the purchase UI flow.
				// We will be notified of completion via purchaseListener
				iabHelper.launchPurchaseFlow(activity, AppLicenses.getFullWidgetsSku(applicationContext),
						10001, purchaseListener, AppLicenses.generatePayload(applicationContext));
				ErrorLogger.logEvent(activity, "MarketHelper",
						"Purchase Widgets Try", "google");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ErrorLogger.logEvent(activity, "MarketHelper",
					"Purchase Widgets Error", "google: " + ex.getMessage());
			showToast(ex.getMessage());
			setupDone = false;
		}
	}

	/**
	 * Registers the listener, asks for user data and purchase updates, and sets setupDone at once
	 * without waiting for any reply.
	 */
	void startAmazonBilling(Context context) {
		PurchasingService.registerListener(
				context.getApplicationContext(),
				new AmazonPurchaseListener(context));

		PurchasingService.getUserData();

		PurchasingService.getPurchaseUpdates(true);

		setupDone = true;
	}

	/**
	 * Requests purchase updates again with true; replies go to the listener registered in
	 * startAmazonBilling.
	 */
	void restoreAmazonPurchases(Context context) {
		HashSet<String> purchasedSkus = new HashSet<String>();
		purchasedSkus.add(AppLicenses.getFullAppSku(context));
		PurchasingService.getPurchaseUpdates(true); // resetData
	}

	public void startBilling(Context context) {
		hostContext = context;
		applicationContext = context.getApplicationContext();

		if (iabHelper != null) {
			// A disposed helper forces setup to run again, even if setupDone was true.
			if (iabHelper.disposed) {
				setupDone = false;
			}
		}

		if (isInstalledFromAmazon(context)) {
			if (!setupDone) {
				startAmazonBilling(context);
			} else {
				restoreAmazonPurchases(context);
			}
		} else {
			// Setup runs when it is not done or no helper exists; otherwise the inventory is
			// queried again with recheck set to true.
			if (!setupDone || iabHelper == null) {
				startSetup(context);
			} else {
				queryPurchases(context, true);
			}
		}
	}
}
