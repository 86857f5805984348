package stubs;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The served billing client with no store on the host: nothing ever answers OK or purchased. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingNoStoreTest {

    @Test
    public void noStoreAnswersUnavailableAndNoPurchases() throws Exception {
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .enablePendingPurchases()
                .setListener((r, p) -> {
                    throw new AssertionError("no purchase may arrive");
                })
                .build();
        AtomicReference<BillingResult> setup = new AtomicReference<>();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                setup.set(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(setup.get());
        assertNotEquals(BillingClient.BillingResponseCode.OK, setup.get().getResponseCode());

        AtomicReference<BillingResult> query = new AtomicReference<>();
        AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, p) -> {
            query.set(r);
            purchases.set(p);
        });
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(query.get());
        assertNotEquals(BillingClient.BillingResponseCode.OK, query.get().getResponseCode());
        assertTrue(purchases.get() == null || purchases.get().isEmpty());
        client.endConnection();
    }
}
