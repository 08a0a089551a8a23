/*
 * Stand-in for the Wireless Messaging API (JSR 120) type of the same name, which MicroEmulator
 * does not have: only what the game calls. See org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
