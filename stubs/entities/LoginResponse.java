/*
 * Stand-in for the Epay gateway's login response class: a plain bean for Axis's bean mapping.
 */
package entities;

public class LoginResponse {

    private String status;
    private String message;
    private String sessionid;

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

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }
}
