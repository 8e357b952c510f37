/*
 * Runs against the library example through LibrarySession, where the licence check always refuses.
 * assertLocked requires that both the unlock state and the trial time throw
 * LicensingStateException. The first test checks this after a refused check; the second checks it
 * after a paid purchase is found and after a new purchase fails its authenticity check.
 */
package com.callazo.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.callazo.androidutil.ServiceUtil;
import com.callazo.appframework.CJApp;
import com.callazo.example.ExampleActivity;
import com.callazo.example.ExampleHost;
import com.callazo.example.LibrarySession;
import com.callazo.license.LicensingStateException;
import com.callazo.license.UseManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence service always refuses and the store starts unpaid; these tests begin behind the
 * licence check, as a new install does.
 */
public class LicenceTest extends LibrarySession {

    private static void assertLocked(UseManager licensor) {
        try {
            licensor.isUnlocked();
            // Reaching fail means the call returned instead of throwing.
            fail();
        } catch (LicensingStateException noUser) {
        }
        try {
            licensor.getTrialRemaining();
            fail();
        } catch (LicensingStateException noUser) {
        }
    }

    @Test
    public void refusedLicenceKeepsTrialAndUnlockLocked() throws Exception {
        UseManager licensor = CJApp.getLicensor();
        try {
            // The first call throws because the check is still pending; after the idle below, it
            // returns false.
            licensor.checkLicence();
            fail();
        } catch (LicensingStateException pending) {
        }
        ExampleHost.idle(100);
        assertFalse(licensor.checkLicence());
        assertLocked(licensor);
        CJApp.getScheduler().requestService(ServiceUtil.CHECK_LICENCE);
        // The answered service intent carries 0 as its parameter; -1 is only the default for a
        // missing extra.
        assertEquals(0, answer(ServiceUtil.CHECK_LICENCE).getIntExtra(ServiceUtil.SERVICE_PARAM, -1));
    }

    @Test
    public void paidPurchaseDoesNotUnlockWithoutLicence() throws Exception {
        // IabHelper.owned is static, so it is cleared before and after the test to keep other
        // tests apart from it.
        IabHelper.owned.clear();
        IabHelper.owned.add(new Purchase("inapp", "unlock", "paid"));
        UseManager licensor = CJApp.getLicensor();
        ExampleHost.idle(200);
        assertEquals(1, licensor.getInventory().getAllPurchases().size());
        assertLocked(licensor);

        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        List<IabResult> results = new ArrayList<>();
        licensor.launchPurchase(activity, "unlock", 1, (result, purchase) -> results.add(result));
        ExampleHost.idle(100);
        assertEquals("Authenticity check failed (response: Developer Error)", results.get(0).getMessage());
        assertLocked(licensor);
        IabHelper.owned.clear();
    }
}
