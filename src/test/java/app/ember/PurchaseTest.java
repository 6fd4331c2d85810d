/*
 * Tests the two purchase paths ShellTest provides: Google Play billing through the playBilling
 * fake, and Amazon through PurchasingService. Each test drives issueIap and reads the lines logged
 * under a tag to see what the native side and the store were told. The settle helpers wait for
 * work that finishes later.
 */
package app.ember;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.ember.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends ShellTest {
    /**
     * True when any JniApp line starts with the prefix. Used where the JSON argument that follows
     * cannot be predicted in full.
     */
    private boolean told(String prefix) {
        return logged("JniApp").stream().anyMatch(line -> line.startsWith(prefix));
    }

    @Test
    public void googlePlayConsumesOwnedItemsAndEndsUnpaidPurchasesCancelled() {
        playBilling.recordOwnedPurchase("gems");
        launch();
        // An item owned before launch must be consumed without any request, which shows as a
        // completion call carrying its purchase JSON.
        Host.settleUntil("owned gems consumed", () -> told("googlePlayInAppPurchaseComplete({\"orderId\""));
        assertTrue(logged("JniApp").stream().anyMatch(line -> line.contains("\"productId\":\"gems\"")));
        assertLogged("JniApp", "enableInAppPurchases(true)");

        // No paid purchase is recorded for coins, so answering the screen ends it with code 1, the
        // cancel case the test name describes.
        activity.issueIap("coins");
        playBilling.answerPurchaseScreen(activity);
        assertLogged("JniApp", "reportPurchaseResult(coins, 1)");

        // Recording a paid purchase first makes the next answer a success, which must lead to
        // consuming gold.
        playBilling.recordPaidPurchase("gold");
        activity.issueIap("gold");
        playBilling.answerPurchaseScreen(activity);
        Host.settleUntil("gold consumed", () -> logged("JniApp").stream()
                .anyMatch(line -> line.startsWith("googlePlayInAppPurchaseComplete") && line.contains("\"productId\":\"gold\"")));
    }

    @Test
    public void amazonPurchasesFailUnlessPaidAndFulfilmentIsNotified() {
        // Setting the Amazon store as installer makes the activity take the Amazon path.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("app.ember", "com.amazon.venezia");
        launch();
        assertTrue(activity.isAmazonInstall());
        assertTrue(logged("PurchasingService").get(0).startsWith("registerListener(com.telrobex.iap.amazon.AmazonPurchaseListener)"));
        assertTrue(logged("PurchasingService").stream().anyMatch(line -> line.startsWith("getPurchaseUpdates(false)")));

        activity.issueIap("amz-gems");
        settle();
        // With nothing paid, the Amazon purchase reports code 4 and no completion.
        assertLogged("JniApp", "reportPurchaseResult(amz-gems, 4)");

        activity.notifyAmazonPurchaseFulfilled("receipt-9");
        assertLogged("PurchasingService", "notifyFulfillment(receipt-9, FULFILLED)");
        int calls = logged("PurchasingService").size();
        // An empty receipt id must never reach notifyFulfillment, so the PurchasingService log
        // size stays the same.
        activity.notifyAmazonPurchaseFulfilled("");
        assertTrue(logged("PurchasingService").size() == calls);

        PurchasingService.recordPaidPurchase("amz-gold");
        activity.issueIap("amz-gold");
        settle();
        // A paid Amazon purchase reports completion with its receipt, and never a purchase result.
        assertTrue(told("amazonInAppPurchaseComplete(amz-gold, receipt-"));
        assertFalse(told("reportPurchaseResult(amz-gold"));
    }
}
