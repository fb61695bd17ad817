/*
 * Checks against the schema that TestDb lays how DatabaseHelper stores a new card request and
 * which rows processResonse passes to its callback. Each callback result sets the row's final
 * status.
 */
package com.zenbetra.epay;

import static com.zenbetra.epay.TestDb.queue;
import static com.zenbetra.epay.TestDb.row;
import static com.zenbetra.epay.TestDb.update;
import static org.junit.Assert.assertEquals;

import com.galaxy.framework.server.util.AppServer;
import com.zenbetra.epay.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DatabaseHelperTest {

    @Test
    public void insertRequestQueuesAndProcessResonseCreditsOnlySuccessfulRows() throws Exception {
        TestDb.reset();
        DatabaseHelper.getInstance().insertRequest(AppServer.getConnection(), 3, 42, "alice", "VMS", "C1", "S1");
        // The transaction id is gameId_id, here 3 and 42 giving "3_42", and a new row starts at
        // status 0 with response_status -999.
        assertEquals("3_42 alice VMS C1 S1 3 0 -999", row("select trans_id,username,provider_code,card_code,card_seri,game_id,status,response_status from epay_cards"));

        // queue stores rows under game 1, so the updates move bob and carol into game 3, the game
        // processed below.
        queue("bob", "VMS", "C2", "S2");
        queue("carol", "VNP", "C3", "S3");
        update("UPDATE epay_cards SET game_id = 3, status = 2, response_status = 1, conversion_price = 9000, response = 'ok' WHERE username = 'bob'");
        update("UPDATE epay_cards SET game_id = 3, status = 3 WHERE username = 'carol'");
        List<String> calls = new ArrayList<String>();
        DatabaseHelper.getInstance().processResonse(AppServer.getConnection(), (username, responseStatus, response, price) -> {
            calls.add(username + " " + responseStatus + " " + response + " " + price);
            return username.equals("bob") ? "" : "failed";
        }, 3);
        // Carol's row has no gateway answer, so she arrives with response_status -999, a null
        // response and price 0.
        assertEquals("[bob 1 ok 9000, carol -999 null 0]", calls.toString());
        // Returning "" moves bob from 2 to 4, while returning "failed" leaves carol at 3 and alice
        // stays at 0.
        assertEquals("0 4 3", row("select status, (select status from epay_cards where username='bob'),"
                + " (select status from epay_cards where username='carol') from epay_cards where username='alice'"));
    }
}
