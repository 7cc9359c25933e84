/*
 * Registers a user with a SIP registrar and translates the outcome into
 * SipCallBack.registrationCallback codes. The constructor opens a SipProvider with targetIP as
 * outbound proxy and builds a RegistrationClient for the domain. The client is given opcode and
 * masterBill. start begins the client's repeating registration, and its results arrive through
 * onRegistrationSuccess (3010 with balance text) and onRegistrationFailure (mapped codes).
 * shutdown and unregister clear the registering flag, which silences later failure reports.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.utils.Utils;

import java.util.Locale;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.RegistrationClient;
import org.zoolu.sip.call.RegistrationClientListener;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

public class SipRegister implements RegistrationClientListener {





    public RegistrationClient registrationClient;

    public SipCallBack callback;
    public SipProvider sipProvider;
    public Logger logger = new SimpleLoggerImpl(SipRegister.class);
    /**
     * Gates only failure reports; a success arriving after shutdown is still reported.
     */
    public boolean registering = true;

    public SipRegister(String userName, String authName, String domain, String targetIP, String opcode, SipCallBack sipCallBack, String masterBill) {
        this.callback = sipCallBack;
        // The registrar URL is the bare domain; From and Contact both use userName@domain.
        SipURL url = new SipURL(domain);
        NameAddress from = new NameAddress(userName + "@" + domain);
        NameAddress contact = new NameAddress(userName + "@" + domain);

        try {
            Locale.setDefault(new Locale("en", "us"));

        } catch (Exception e) {
        }
        // Port is drawn with bounds 2000 and 2999.
        sipProvider = new SipProvider(Utils.getIPAddress(true), Utils.getRandomPortNumber(2000, 2999));
        sipProvider.setOutboundProxy(new SipURL(targetIP));


        registrationClient = new RegistrationClient(sipProvider, url, from, contact, userName, null, authName, this);
        registrationClient.setOpcode(opcode, masterBill);

    }

    @Override
    public void onRegistrationFailure(RegistrationClient regc, NameAddress target, NameAddress contact, String result) {


        logger.v("onRegistrationFailure " + result + "--" + registering);
        // After shutdown or unregister, failures such as those caused by halting are dropped.
        if (!registering) return;

        // First match wins, so "404 ... 500" reports 3011; "Timeout" gives 3012, "500 Server
        // Error" gives 3020, and anything unmatched gives 3021.
        if (result.contains("403") || result.startsWith("403") || result.startsWith("404") || result.contains("404")) {
            callback.registrationCallback(3011, result, "");
        } else if (result.contains("520")) {
            callback.registrationCallback(520, result, "");
        } else if (result.contains("521")) {
            callback.registrationCallback(521, result, "");
        } else if (result.contains("522")) {
            callback.registrationCallback(522, result, "");
        } else if (result.contains("524")) {
            callback.registrationCallback(524, result, "");
        } else if (result.contains("487") || result.contains("Timeout") || result.contains("timeout")) {
            callback.registrationCallback(3012, result, "");
        } else if (result.contains("500")) {
            callback.registrationCallback(3020, result, "");
        } else {
            callback.registrationCallback(3021, result, "");
        }

    }


    @Override
    public void onRegistrationSuccess(RegistrationClient regc, NameAddress target, NameAddress contact, String result, Message m) {
        String balance = "";
        try {

            // Both balance sources require "200 OK" somewhere in the message text.
            if (m.toString().contains("200 OK") && m.hasHeader("iTelSwitchPlus")) {
                String bal = m.getHeader("iTelSwitchPlus").getValue().trim();
                String[] arr = bal.split(" ");
                // The third space-separated token holds the limit; with fewer tokens there is
                // none. Example: "Total-Limit=25.50;" gives "$ 25.50".
                if (arr.length > 2 && arr[2].contains("Total-Limit=")) {
                    // Keeps only digits and dots, so "Total-Limit=25.50;" becomes "25.50".
                    arr[2] = arr[2].replaceAll("[^.0-9]", "");
                    balance = "$ " + arr[2];
                } else {
                    balance = "";
                }

            } else {
                balance = "";
            }


            // When present, the Balance header overrides the iTelSwitchPlus value; e.g. "12.3 USD"
            // becomes "$ 12.3", and a value with no digits becomes "$ ".
            if (m.toString().contains("200 OK") && m.hasHeader("Balance")) {
                String balanceValue = m.getHeader("Balance").getValue().trim().replace(" ", "");

                balance = "$ " + balanceValue.replaceAll("[^.0-9]", "");
            }


        } catch (Exception e) {

        }
        // Reported even if parsing threw; balance then holds whatever was set before the
        // exception.
        callback.registrationCallback(3010, result, balance);

    }


    public void shutdown() {
        registering = false;
        sipProvider.halt();
    }

    public void start() {
        // Call after construction; the constructor alone sends nothing.
        registrationClient.loopRegister(90, 90);
    }

    public void unregister() {
        // Cleared before halting so failures caused by stopping or unregistering are not reported.
        registering = false;
        registrationClient.halt();
        registrationClient.unregister();


    }

}
