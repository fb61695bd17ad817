/*
 * Plain data holder for one scratch_cards row: game id, provider code, and price and conversion
 * price stored as strings. It has only getters and setters; DatabaseHelper.loadScratchCard reads
 * the same columns straight into nested maps instead of going through this class.
 */
package com.zenbetra.epay.db;

public class ScratchCard {

    private int gameId;
    private String providerCode;
    private String price;
    private String conversion_price;

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }
    

    public String getProviderCode() {
        return providerCode;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getConversion_price() {
        return conversion_price;
    }

    public void setConversion_price(String conversionPrice) {
        this.conversion_price = conversionPrice;
    }

}
