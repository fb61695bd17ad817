/*
 * Calls the Epay gateway's SOAP operations through Apache Axis, building a new Call for each
 * request that points at the EpayUrl setting and names the operation in the urn:EpayService
 * namespace. login sends the partner credentials from the settings. cardCharging and logout pass
 * their arguments straight through. LoginResponse and ChargeReponse are registered as bean types
 * so that replies come back as those objects. A caller gets a session id from login, passes it to
 * cardCharging and ends with logout.
 */
package com.zenbetra.epay;

import com.galaxy.framework.server.util.AppServer;

import entities.ChargeReponse;
import entities.LoginResponse;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * SOAP client of the Epay card-charging gateway at EpayUrl, logging in with EpayPartner and
 * EpayPassword from app.properties.
 */
public class EpayService {

    /**
     * Qualifies both the operation names and the bean type names, and EpayGateway builds its
     * deployment from this same constant, so the two sides match.
     */
    public static final String NAMESPACE = "urn:EpayService";

    private static EpayService instance;

    public static EpayService getInstance() {
        if (instance == null) {
            instance = new EpayService();
        }
        return instance;
    }

    private EpayService() {
    }

    /**
     * A refused login comes back with an empty session id and the gateway's message.
     */
    public LoginResponse login() throws Exception {
        return (LoginResponse) invoke("login", AppServer.getParam("EpayPartner"), AppServer.getParam("EpayPassword"));
    }

    /**
     * The arguments are sent by position, so their order must match the gateway operation's
     * parameter order: transaction, session, provider, serial, code, username.
     */
    public ChargeReponse cardCharging(String transId, String sessionId, String provider, String serial, String code, String username) throws Exception {
        return (ChargeReponse) invoke("cardCharging", transId, sessionId, provider, serial, code, username);
    }

    public void logout(String sessionId) throws Exception {
        invoke("logout", sessionId);
    }

    /**
     * No Service or Call is kept between requests, so every operation starts its own call.
     */
    private Object invoke(String operation, Object... params) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(AppServer.getParam("EpayUrl")));
        call.setOperationName(new QName(NAMESPACE, operation));
        // Both beans are registered for every operation, under QNames whose local part is the
        // simple class name, which must equal the gateway's beanMapping names.
        for (Class<?> bean : new Class<?>[]{LoginResponse.class, ChargeReponse.class}) {
            call.registerTypeMapping(bean, new QName(NAMESPACE, bean.getSimpleName()), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        }
        // Returns the deserialized reply for the caller to cast, and a SOAP fault is thrown by
        // Axis as an exception.
        return call.invoke(params);
    }
}
