/*
 * Stand-in for VCard's card service client (a billing service, not rebuilt): every card is answered
 * unpaid unless a test registered it as paid.
 */
package vn.vcard.cardservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CardService {

    private static final CardService instance = new CardService();
    private static final Map<String, Integer> paidCards = new ConcurrentHashMap<String, Integer>();

    public static CardService getInstance() {
        return instance;
    }

    /** For tests: the card with this issuer and code is answered paid with this value. */
    public static void registerPaid(String issuer, String cardCode, int value) {
        paidCards.put(issuer + ":" + cardCode, value);
    }

    public PaymentResult useCard(String transId, String issuer, String cardCode) {
        PaymentResult result = new PaymentResult();
        Integer value = paidCards.get(issuer + ":" + cardCode);
        if (value == null) {
            result.status = -1;
            result.money = "0";
            result.description = "The card was not accepted";
        } else {
            result.status = 1;
            result.money = value.toString();
            result.description = "Card charged";
        }
        return result;
    }

    public static class PaymentResult {
        public int status;
        public String money;
        public String description;
    }
}
