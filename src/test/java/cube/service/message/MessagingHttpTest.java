package cube.service.message;

import static org.junit.Assert.assertEquals;

import cube.core.TestSupport;
import cube.service.CubeConfig;
import cube.service.CubeEngine;
import cube.utils.CubePreferences;

import cubeserver.CubeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingHttpTest {

    @Test
    public void filesGoOverHttpWithTransportProtocolOne() throws Exception {
        CubeConfig config = new CubeConfig();
        config.setTransportProtocol(1);
        CubeEngine.getInstance().setCubeConfig(config);
        TestSupport.startEngine();
        TestSupport.register(MessagingTest.ME, "pw");
        MessageService service = CubeEngine.getInstance().getMessageService();

        FileMessage file = MessagingTest.transfer(service, new FileMessage(MessagingTest.write("doc.bin")),
                CubePreferences.getFileResourcePath());
        FileMessage image = MessagingTest.transfer(service, new ImageMessage(MessagingTest.write("pic.jpg")),
                CubePreferences.getImageResourcePath());
        // Downloaded from the address the server gave in accept-ack.
        String files = "http://" + CubeServer.host() + ":" + CubeServer.HTTP_PORT + "/message/file/";
        assertEquals(files + "10021,10021/doc.bin", file.getUrl());
        assertEquals(files + "10021,10021/pic.jpg", image.getUrl());
    }
}
