/*
 * Drives one pass of each card-request scheduler over two queued cards and checks what each
 * stores: status, response_status, price, conversion price, request and response.
 * EpayRequestScheduler runs against an EpayGateway served on the port of EpayUrl.
 * VnPayRequestScheduler runs through CardService with cards registered as paid.
 */
package com.zenbetra.epay;

import static com.zenbetra.epay.TestDb.queue;
import static com.zenbetra.epay.TestDb.row;
import static org.junit.Assert.assertEquals;

import com.galaxy.framework.server.util.AppServer;
import com.zenbetra.epay.scheduler.EpayRequestScheduler;
import com.zenbetra.epay.scheduler.VnPayRequestScheduler;

import java.net.URL;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.Before;
import org.junit.Test;

import standin.EpayGateway;
import vn.vcard.cardservice.CardService;

public class RequestSchedulersTest {

    /**
     * Columns are read in this order, and the username literal is appended by each assertion.
     */
    private static final String CARD = "select status,response_status,price,conversion_price,request,response from epay_cards where username=";

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        queue("alice", "VMS", "C1", "S1");
        queue("bob", "VNP", "C2", "S2");
    }

    private void chargeThroughEpay(String partner) throws Exception {
        // The gateway accepts only the given partner with password "secret", so login succeeds
        // only when the settings hold those values.
        SimpleAxisServer gateway = EpayGateway.start(new URL(AppServer.getParam("EpayUrl")).getPort(), partner, "secret");
        try {
            EpayRequestScheduler.main(new String[0]);
        } finally {
            // Stopping in finally frees the port for the next test even when the scheduler throws.
            gateway.stop();
        }
    }

    @Test
    public void epayRecordsPaidAndRefusedCards() throws Exception {
        EpayGateway.registerPaid("S1", "C1", 10000);
        // A paid amount with no scratch_cards row is recorded with conversion price 0.
        queue("carol", "VMS", "C3", "S3");
        EpayGateway.registerPaid("S3", "C3", 50000);
        chargeThroughEpay("partner");
        // Status 2 and response_status 1, with the 10000 paid turned into 9000 by the VMS row of
        // scratch_cards and the request stored as serial:code::provider.
        assertEquals("2 1 10000 9000 S1:C1::VMS Card charged", row(CARD + "'alice'"));
        assertEquals("2 -1 0 0 S2:C2::VNP The card was not accepted", row(CARD + "'bob'"));
        assertEquals("2 1 50000 0 S3:C3::VMS Card charged", row(CARD + "'carol'"));
        // Every charged card, refused or paid, has a non-empty session id stored.
        assertEquals("3", row("select count(*) from epay_cards where session_id <> ''"));
    }

    @Test
    public void epayRefusedLoginEndsCardAtStatus3() throws Exception {
        chargeThroughEpay("another-partner");
        // A refused login leaves no request, stores the gateway's login message and moves the card
        // to status 3.
        assertEquals("3 -1 0 0 null Partner login refused", row(CARD + "'alice'"));
    }

    @Test
    public void vcardChargesUnderTheIssuerOfTheProvider() throws Exception {
        // Bob's VNP card is paid under issuer VINA, while alice's VMS card is registered under no
        // issuer and so is refused.
        CardService.registerPaid("VINA", "C2", 20000);
        VnPayRequestScheduler.main(new String[0]);
        assertEquals("2 -1 0 0 S1:C1::VMS The card was not accepted", row(CARD + "'alice'"));
        assertEquals("2 1 20000 18000 S2:C2::VNP Card charged", row(CARD + "'bob'"));
    }
}
