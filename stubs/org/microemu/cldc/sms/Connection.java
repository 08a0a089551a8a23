/*
 * Billing stand-in: the "sms:" protocol handler that MicroEmulator's Connector loads by name
 * (org.microemu.cldc.<protocol>.Connection) for Connector.open("sms://..."). MicroEmulator has
 * no SMS support, so this stands in for the phone's Wireless Messaging API. It always answers
 * unpaid: opening the connection fails with an IOException, unless test code sets paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** Test-only switch: when true, every message counts as sent (paid). Never set by the game. */
    public static boolean paid = false;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!paid) {
            throw new IOException("unpaid: SMS is not available");
        }
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("unpaid: SMS is not available");
        }
    }

    public void close() {
    }
}
