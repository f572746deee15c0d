/*
 * Checks Billing.createBillingMessage on JSON pricing replies: the text it gives for each mode,
 * how a custom message or a free-pass expiry changes it, and when it gives null.
 */
package com.welrotec.pcb.democenter.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Places the given members in the data object after a fixed cost of 0.99 EUR; data must be
     * comma-separated JSON members.
     */
    private static String answer(String data) {
        return "{\"iserror\":false,\"data\":{\"cost\":0.99,\"currency\":\"EUR\"," + data + "}}";
    }

    @Test
    public void messageFollowsTheMode() {
        Billing billing = new Billing(RuntimeEnvironment.getApplication(), "http://localhost:18090/pricing");
        assertEquals("This backup or restore costs 0.99 EUR. Do you want to continue?",
                billing.createBillingMessage(answer("\"mode\":\"transaction\"")));
        // The mode "Subscription", capitalised, still yields "subscription".
        assertEquals("subscription", billing.createBillingMessage(answer("\"mode\":\"Subscription\"")));
        assertEquals("unpaid", billing.createBillingMessage(answer("\"mode\":\"transaction\",\"customMessage\":\"unpaid\"")));
        assertEquals(0, billing.createBillingMessage(answer("\"mode\":\"transaction\",\"freePassExpiry\":1800000000000"))
                .indexOf("Your free pass is valid until "));
        // An unknown mode and a reply with iserror true both give null.
        assertNull(billing.createBillingMessage(answer("\"mode\":\"other\"")));
        assertNull(billing.createBillingMessage("{\"iserror\":true,\"data\":{\"mode\":\"transaction\"}}"));
    }
}
