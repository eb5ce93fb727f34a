/*
 * Turns on the test network and starts CubeServer, then starts the CubeEngine singleton with the
 * Robolectric application and registers user 10001. It sends a text to that same user and succeeds
 * once the listener has recorded the text's content.
 */
package example;

import static org.junit.Assert.assertTrue;

import cube.core.TestSupport;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.message.MessageEntity;
import cube.service.message.MessageListener;
import cube.service.message.MessageService;
import cube.service.message.TextMessage;

import cubeserver.CubeServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's first steps: start the engine, register, send a text message and receive it. */
@RunWith(RobolectricTestRunner.class)
public class QuickStartExample {

    @Test
    public void sendAndReceiveATextMessage() throws Exception {
        // The host: a connected network and the stand-in Cube server.
        TestSupport.setNetwork(true);
        CubeServer.start();

        CubeEngine engine = CubeEngine.getInstance();
        engine.startup(RuntimeEnvironment.getApplication());
        engine.register("10001", "secret");
        // register returns before registration is done, so the test polls isRegistered for up to
        // 8000 ms before using the service.
        TestSupport.waitFor(() -> engine.isRegistered("10001"), 8000);

        List<String> received = new CopyOnWriteArrayList<>();
        MessageService messages = engine.getMessageService();
        messages.addMessageListener(new MessageListener() {
            public void onSent(MessageEntity message) {
            }

            public void onFailed(MessageEntity message, CubeErrorCode errorCode) {
            }

            public void onReceived(MessageEntity message) {
                // Casts every received message to TextMessage; a message of another type would
                // throw inside the listener.
                received.add(((TextMessage) message).getContent());
            }
        });

        // Sent to oneself, so that one registered user is enough.
        TextMessage text = new TextMessage("Hello, Cube");
        text.setReceiver("10001");
        // true only means the message was taken for sending; arrival is confirmed by the listener,
        // awaited for up to 5000 ms.
        assertTrue(messages.sendMessage(text));
        TestSupport.waitFor(() -> received.contains("Hello, Cube"), 5000);
    }
}
