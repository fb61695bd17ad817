/*
 * Stand-in for the Epay card-charging gateway (a billing service, not rebuilt): an Axis RPC service
 * on Axis's SimpleAxisServer. Every card is answered unpaid unless a test registered it as paid.
 */
package standin;

import com.zenbetra.epay.EpayService;

import entities.ChargeReponse;
import entities.LoginResponse;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class EpayGateway {

    // Only constants are joined in this class: Axis 1.4 reads its bytecode for parameter names and
    // fails on the invokedynamic entries that javac writes for other string concatenation.
    private static final String DEPLOYMENT = "<deployment xmlns='http://xml.apache.org/axis/wsdd/'"
            + " xmlns:java='http://xml.apache.org/axis/wsdd/providers/java' xmlns:ns='" + EpayService.NAMESPACE + "'>"
            + "<service name='EpayService' provider='java:RPC'>"
            + "<parameter name='className' value='standin.EpayGateway'/>"
            + "<parameter name='allowedMethods' value='login cardCharging logout'/>"
            + "<beanMapping qname='ns:LoginResponse' languageSpecificType='java:entities.LoginResponse'/>"
            + "<beanMapping qname='ns:ChargeReponse' languageSpecificType='java:entities.ChargeReponse'/>"
            + "</service></deployment>";

    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> paidCards = new ConcurrentHashMap<String, Integer>();
    private static String partner;
    private static String password;

    /**
     * Serves the gateway at http://127.0.0.1:PORT/axis/services/EpayService, accepting only the
     * given partner login.
     */
    public static SimpleAxisServer start(int port, String partner, String password) throws Exception {
        EpayGateway.partner = partner;
        EpayGateway.password = password;
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(new XMLStringProvider(DEPLOYMENT));
        server.setServerSocket(new ServerSocket(port));
        server.start(false);
        return server;
    }

    /** For tests: the card with this serial and code is answered paid with this value. */
    public static void registerPaid(String serial, String code, int value) {
        paidCards.put(String.join(":", serial, code), value);
    }

    public LoginResponse login(String user, String pass) {
        LoginResponse response = new LoginResponse();
        if (user.equals(partner) && pass.equals(password)) {
            String sessionId = UUID.randomUUID().toString();
            sessions.add(sessionId);
            response.setStatus("1");
            response.setMessage("Login successful");
            response.setSessionid(sessionId);
        } else {
            response.setStatus("-1");
            response.setMessage("Partner login refused");
            response.setSessionid("");
        }
        return response;
    }

    public ChargeReponse cardCharging(String transId, String sessionId, String provider, String serial, String code, String username) {
        ChargeReponse response = new ChargeReponse();
        Integer value = paidCards.get(String.join(":", serial, code));
        response.setStatus("-1");
        response.setAmount("0");
        if (!sessions.contains(sessionId)) {
            response.setMessage("Session is not valid");
        } else if (value == null) {
            response.setMessage("The card was not accepted");
        } else {
            response.setStatus("1");
            response.setAmount(value.toString());
            response.setMessage("Card charged");
        }
        return response;
    }

    public void logout(String sessionId) {
        sessions.remove(sessionId);
    }

    /** Arguments: port, partner, password. */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
