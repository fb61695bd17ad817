/*
 * Stand-in for the Epay gateway's charge response class: a plain bean for Axis's bean mapping.
 */
package entities;

public class ChargeReponse {

    private String status;
    private String message;
    private String amount;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
