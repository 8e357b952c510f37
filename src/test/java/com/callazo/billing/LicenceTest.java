package com.callazo.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.callazo.androidutil.Scheduler;
import com.callazo.androidutil.ServiceUtil;
import com.callazo.appframework.CJApp;
import com.callazo.example.ExampleActivity;
import com.callazo.example.ExampleHost;
import com.callazo.example.ExampleLicensor;
import com.callazo.example.LibrarySession;
import com.callazo.license.LicensingStateException;
import com.callazo.license.UseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The licence service always refuses and the store starts unpaid; these tests begin behind the
 * licence check, where an earlier licensed run left its user id in the settings.
 */
public class LicenceTest extends LibrarySession {
    private static final String USER = "user-1";

    private UseManager licensed() {
        CJApp.getResourceUtil().putPref("8b6a49989b64", USER);
        UseManager licensor = new ExampleLicensor(RuntimeEnvironment.getApplication());
        CJApp.getContext().setLicensor(licensor);
        ExampleHost.idle(500);
        return licensor;
    }

    @Test
    public void licenceIsPendingThenRefused() throws Exception {
        UseManager licensor = CJApp.getLicensor();
        try {
            licensor.checkLicence();
            fail();
        } catch (LicensingStateException pending) {
        }
        ExampleHost.idle(100);
        assertFalse(licensor.checkLicence());
        try {
            licensor.isUnlocked();
            fail();
        } catch (LicensingStateException noUser) {
        }
        CJApp.getScheduler().requestService(ServiceUtil.CHECK_LICENCE);
        assertEquals(0, answer(ServiceUtil.CHECK_LICENCE).getIntExtra(ServiceUtil.SERVICE_PARAM, -1));
    }

    @Test
    public void trialCountsDownFromTheEarliestStartAndHalves() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        ExampleHost.web.startTime = (now - 48 * 3600) + "&7";
        UseManager licensor = licensed();
        assertEquals(24, licensor.getTrialRemaining());
        licensor.halveTrial();
        CJApp.getScheduler().requestService(ServiceUtil.GET_TRIAL_TIME);
        Intent answer = answer(ServiceUtil.GET_TRIAL_TIME);
        assertEquals(12, Scheduler.getParam(answer));
        assertEquals(7, Scheduler.getOrdinal(answer));
        ExampleHost.web.startTime = now + "&8";
        assertEquals(12, licensed().getTrialRemaining());
        ExampleHost.web.startTime = (now - 100 * 3600) + "&9";
        assertEquals(UseManager.TRIAL_ENDED, licensed().getTrialRemaining());
    }

    @Test
    public void purchasesUnlockOnlyWithTheRightPayload() throws Exception {
        IabHelper.owned.clear();
        UseManager licensor = licensed();
        assertTrue(licensor.getInventory().getAllPurchases().isEmpty());
        assertFalse(licensor.isUnlocked());
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        List<IabResult> results = new ArrayList<>();
        licensor.launchPurchase(activity, "unlock", 1, (result, purchase) -> results.add(result));
        ExampleHost.idle(100);
        assertTrue(results.get(0).isFailure());

        IabHelper.owned.add(new Purchase("inapp", "unlock", "forged"));
        licensor.launchPurchase(activity, "unlock", 1, (result, purchase) -> results.add(result));
        ExampleHost.idle(100);
        assertEquals("Authenticity check failed (response: Developer Error)", results.get(1).getMessage());
        assertFalse(licensor.isUnlocked());

        IabHelper.owned.set(0, new Purchase("inapp", "unlock", Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest((USER + UseManager.TAG_UNLOCK).getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
        licensor.launchPurchase(activity, "unlock", 1, (result, purchase) -> results.add(result));
        ExampleHost.idle(100);
        assertTrue(results.get(2).isSuccess());
        assertTrue(licensor.isUnlocked());
        assertEquals(UseManager.TRIAL_UNLOCKED, licensor.getTrialRemaining());
        IabHelper.owned.clear();
    }
}
