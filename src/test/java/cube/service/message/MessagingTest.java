/*
 * End-to-end tests of MessageService in which every message is addressed to ME, so one registered
 * user both sends and receives. The shared Recorder turns listener callbacks into strings in
 * events and collects received or history messages in messages. setUp adds it as the service's
 * message listener and tearDown removes it. Separate Recorders serve as per-file or per-query
 * listeners. The static helpers build a pipeline: write makes test files, sendFile sends one and
 * finds it in the pending list, and transfer accepts it and compares the bytes. MessagingHttpTest
 * calls these helpers too.
 */
package cube.service.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cube.core.NucleusAssistant;
import cube.core.TestSupport;
import cube.impl.net.FileNucleusTransferManager;
import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.utils.CubePreferences;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cellcloud.talk.TalkService;
import net.cellcloud.talk.dialect.ActionDialect;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Package-visible, so MessagingHttpTest sends to and registers the same user.
     */
    static final String ME = "10021";

    /** Records what the SDK reports, in order. */
    static class Recorder implements MessageListener, MessageHistoryListener, FileMessage.Listener {
        /**
         * Copy-on-write lists, so the test thread polling in waitFor can read them while callbacks
         * append.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<MessageEntity> messages = new CopyOnWriteArrayList<>();

        public void onSent(MessageEntity message) {
            events.add("sent");
        }

        public void onFailed(MessageEntity message, CubeErrorCode errorCode) {
            events.add("failed:" + errorCode);
        }

        public void onReceived(MessageEntity message) {
            messages.add(message);
        }

        /**
         * The summary string is compared verbatim in the history test, for example "10021 total 3
         * page 2 once 2".
         */
        public void onHistory(long begin, long end, String name, int total, int page, int once, List<MessageEntity> list) {
            messages.addAll(list);
            events.add(name + " total " + total + " page " + page + " once " + once);
        }

        /**
         * Only the fact of progress is kept, not the counts, so tests can check that it happened
         * and where it falls in the order.
         */
        public void onProgress(FileMessage message, long sent, long total) {
            events.add("progress");
        }

        public void onFail(CubeErrorCode errorCode) {
            events.add("fail:" + errorCode);
        }

        public void onCompleted(FileMessage message) {
            events.add("completed");
        }
    }

    /**
     * One instance per test object; it only sees service callbacks between setUp and tearDown.
     */
    private final Recorder recorder = new Recorder();

    private MessageService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.startEngine();
        if (!CubeEngine.getInstance().isRegistered(ME)) {
            TestSupport.register(ME, "pw");
        }
        service = CubeEngine.getInstance().getMessageService();
        service.addMessageListener(recorder);
    }

    @After
    public void tearDown() {
        service.removeMessageListener(recorder);
    }

    @Test
    public void textAndCustomMessagesArriveWithTheirContent() {
        TextMessage text = new TextMessage("hello");
        text.setReceiver(ME);
        assertTrue(service.sendMessage(text));
        // The SDK tells its messages apart by their send time in ms.
        TestSupport.idle(5);
        CustomMessage custom = new CustomMessage("body");
        custom.setHeader("kind", "ping");
        custom.setReceiver(ME);
        assertTrue(service.sendMessage(custom));

        // Waits for both messages to be received and both to be reported sent, up to 5000 ms.
        TestSupport.waitFor(() -> recorder.messages.size() == 2 && recorder.events.size() == 2, 5000);
        // The exact string also proves that no failure event came in between.
        assertEquals("[sent, sent]", recorder.events.toString());
        assertEquals(MessageStatus.SUCCESS, custom.getStatus());
        // Messages are expected in send order: the text first, then the custom message.
        TextMessage gotText = (TextMessage) recorder.messages.get(0);
        assertEquals("hello", gotText.getContent());
        assertEquals(ME, gotText.getSender().getCubeId());
        CustomMessage gotCustom = (CustomMessage) recorder.messages.get(1);
        assertEquals("body", gotCustom.getBody());
        assertEquals("ping", gotCustom.getHeader("kind"));
        // The custom message was sent later, so its serial number must be the larger one.
        assertTrue(gotCustom.getSerialNumber() > gotText.getSerialNumber());
    }

    @Test
    public void filesReachThePendingListAndAreAcceptedWholeOrRejected() throws Exception {
        // Each media type is checked against its own resource directory, so a file stored in the
        // wrong folder fails the byte comparison in transfer.
        transfer(service, new FileMessage(write("doc.bin")), CubePreferences.getFileResourcePath());
        transfer(service, new ImageMessage(write("pic.jpg")), CubePreferences.getImageResourcePath());
        transfer(service, new VoiceClipMessage(write("clip.amr"), 3), CubePreferences.getVoiceResourcePath());
        transfer(service, new VideoClipMessage(write("film.mp4"), 5), CubePreferences.getVideoResourcePath());

        // The file arrives as pending but is never accepted; rejecting it must drop it from the
        // pending list.
        FileMessage in = sendFile(service, new FileMessage(write("unwanted.bin")));
        assertTrue(service.rejectMessage(in));
        assertFalse(service.getPendingFileMessages().contains(in));
    }

    @Test
    public void historyReturnsTheStoredMessagesPageByPage() {
        // Taken before the first send, so all three messages fall inside the queried time window.
        long begin = System.currentTimeMillis();
        for (String content : new String[] {"h0", "h1", "h2"}) {
            TextMessage text = new TextMessage(content);
            text.setReceiver(ME);
            assertTrue(service.sendMessage(text));
            TestSupport.idle(5);
        }
        // Three "sent" events mean all three messages are stored before the history query runs.
        TestSupport.waitFor(() -> recorder.events.size() == 3, 5000);
        long end = System.currentTimeMillis();

        Recorder history = new Recorder();
        // Page 2 with 2 per page over 3 messages: page 1 holds h0 and h1, and page 2 holds only
        // h2. That gives total 3, one message, content h2.
        assertTrue(service.queryMessageHistory(begin, end, ME, 2, 2, history));
        TestSupport.waitFor(() -> history.events.size() == 1, 5000);
        assertEquals(ME + " total 3 page 2 once 2", history.events.get(0));
        assertEquals(1, history.messages.size());
        assertEquals("h2", ((TextMessage) history.messages.get(0)).getContent());

        // Page and size out of range are brought in; no name means one's own.
        assertTrue(service.queryMessageHistory(begin, end, null, 0, 0, history));
        TestSupport.waitFor(() -> history.events.size() == 2, 5000);
        assertEquals(ME + " total 3 page 1 once 1", history.events.get(1));
        assertEquals("h0", ((TextMessage) history.messages.get(1)).getContent());
    }

    @Test
    public void aMessageOfATypeThisSdkDoesNotKnowIsSkipped() throws Exception {
        // Start of the history window, taken before the raw push so the window covers it.
        long begin = System.currentTimeMillis();
        // As another client may send it.
        ActionDialect push = new ActionDialect();
        push.setAction("push");
        push.appendParam("data", new JSONObject().put("type", "card").put("from", new JSONObject().put("name", ME))
                .put("to", new JSONObject().put("name", ME)).put("time", new JSONObject().put("send", begin)));
        // Goes straight to the CubeMessaging cellet, as another client's message would.
        assertTrue(TalkService.getInstance().talk("CubeMessaging", push));
        TextMessage text = new TextMessage("after the card");
        text.setReceiver(ME);
        assertTrue(service.sendMessage(text));
        // Waits until one message has been received, the text sent after the card. The history
        // check below shows the card was neither stored nor returned.
        TestSupport.waitFor(() -> recorder.messages.size() == 1, 5000);

        Recorder history = new Recorder();
        assertTrue(service.queryMessageHistory(begin, System.currentTimeMillis(), ME, 1, 10, history));
        TestSupport.waitFor(() -> history.events.size() == 1, 5000);
        // The window covers both the card and the text, yet only the text comes back.
        assertEquals(1, history.messages.size());
        assertEquals("after the card", ((TextMessage) history.messages.get(0)).getContent());
    }

    @Test
    public void mistakesAreReportedWithTheirCodes() throws Exception {
        // Each invalid send returns false and also reports onFailed, in order. The expected events
        // list below follows these calls one to one.
        assertFalse(service.sendMessage(null));
        assertFalse(service.sendMessage(new TextMessage("to nobody")));
        TextMessage groupOnly = new TextMessage("to a group, no receiver");
        groupOnly.setGroupId("g1");
        // A group id without a receiver still counts as NoReceiver.
        assertFalse(service.sendMessage(groupOnly));
        FileMessage missing = new FileMessage(new File(TestSupport.context().getCacheDir(), "missing.bin"));
        missing.setReceiver(ME);
        // The file does not exist, which is reported as ContentError.
        assertFalse(service.sendMessage(missing));
        File big = new File(TestSupport.context().getCacheDir(), "big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // setLength makes a 101 MB file without writing its bytes; the expected OutOfLimit
            // shows the size limit lies below this.
            raf.setLength(101L * 1024 * 1024);
        }
        FileMessage tooBig = new FileMessage(big);
        tooBig.setReceiver(ME);
        assertFalse(service.sendMessage(tooBig));

        // Disconnects the messaging cellet so the following send and query fail at once.
        TalkService.getInstance().hangUp(new String[] {"CubeMessaging"});
        try {
            TextMessage text = new TextMessage("offline");
            text.setReceiver(ME);
            assertFalse(service.sendMessage(text));
            // A failed history query returns false but adds no event, which is why six events are
            // expected, one per failed send.
            assertFalse(service.queryMessageHistory(0, System.currentTimeMillis(), ME, 1, 1, recorder));
        } finally {
            // The engine calls the cellets again on the next time tick.
            NucleusAssistant.getInstance().onTimeTick(0);
            // Waits up to 8000 ms for the cellet to be called again, so later tests start
            // connected.
            TestSupport.waitFor(() -> TalkService.getInstance().isCalled("CubeMessaging"), 8000);
        }
        // The failures may be reported after the calls return, so the list is awaited before it is
        // compared.
        TestSupport.waitFor(() -> recorder.events.size() == 6, 2000);
        assertEquals("[failed:NullMessage, failed:NoReceiver, failed:NoReceiver, failed:ContentError, failed:OutOfLimit, "
                + "failed:NetworkNotReachable]", recorder.events.toString());
    }

    @Test
    public void aFileThatCannotBeReadFails() throws Exception {
        // A folder passes the existence and size checks but cannot be read.
        File folder = new File(TestSupport.context().getCacheDir(), "folder.bin");
        // A false from mkdirs is accepted when the folder already exists from an earlier run.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        FileMessage out = new FileMessage(folder);
        Recorder sending = new Recorder();
        out.setListener(sending);
        out.setReceiver(ME);
        // sendMessage accepts the folder; the read failure only arrives later through the file
        // listener's onFail.
        assertTrue(service.sendMessage(out));
        TestSupport.waitFor(() -> sending.events.contains("fail:TransportError"), 5000);
    }

    @Test
    public void aFileWithoutListenerDoesNotHoldUpTheNext() throws Exception {
        FileMessage quiet = new FileMessage(write("quiet.bin"));
        quiet.setReceiver(ME);
        FileMessage next = new FileMessage(write("next.bin"));
        Recorder sending = new Recorder();
        next.setListener(sending);
        next.setReceiver(ME);
        // Holding the manager keeps the first from going until both are queued.
        synchronized (FileNucleusTransferManager.getInstance()) {
            assertTrue(service.sendMessage(quiet));
            // Keeps the two messages' send times in different milliseconds.
            TestSupport.idle(5);
            assertTrue(service.sendMessage(next));
        }
        TestSupport.waitFor(() -> sending.events.contains("completed"), 5000);
    }

    @Test
    public void aFileThatCannotBeStoredFails() throws Exception {
        // The file is pending on the receiving side before the storage folder is moved away.
        FileMessage in = sendFile(service, new FileMessage(write("lost.bin")));
        Recorder receiving = new Recorder();
        in.setListener(receiving);
        // The storage folder is gone, e.g. cleared by the user.
        File folder = new File(CubePreferences.getFileResourcePath());
        File aside = new File(folder.getPath() + ".aside");
        // renameTo moves the whole file resource folder aside; the assert ensures the move really
        // happened.
        assertTrue(folder.renameTo(aside));
        try {
            assertTrue(service.acceptMessage(in));
            TestSupport.waitFor(() -> receiving.events.contains("fail:TransportError"), 5000);
            // Checked after the failure arrived, so a late "completed" would not have been missed.
            assertFalse(receiving.events.contains("completed"));
        } finally {
            // Restores the folder even when the test fails, since later transfers write into it.
            assertTrue(aside.renameTo(folder));
        }
    }

    /** Sends the file to oneself, accepts it and checks that it lands whole in the directory; returns it as received. */
    static FileMessage transfer(MessageService service, FileMessage out, String dir) throws Exception {
        // sendFile has already waited for the sender's "completed" and the pending entry.
        FileMessage in = sendFile(service, out);
        Recorder receiving = new Recorder();
        in.setListener(receiving);
        assertTrue(service.acceptMessage(in));
        TestSupport.waitFor(() -> receiving.events.contains("completed"), 5000);
        // Progress must be the first event on the receiving side, ahead of "completed".
        assertEquals("progress", receiving.events.get(0));
        // The received file is looked up by name in the given directory and must match the
        // original byte for byte.
        assertArrayEquals(Files.readAllBytes(out.getFile().toPath()),
                Files.readAllBytes(new File(dir, in.getFileName()).toPath()));
        return in;
    }

    // Sends the file to oneself and returns it as it arrives in the pending list.
    private static FileMessage sendFile(MessageService service, FileMessage out) {
        Recorder sending = new Recorder();
        out.setListener(sending);
        out.setReceiver(ME);
        assertTrue(service.sendMessage(out));
        // Polls until both the sender's completion and a pending entry with the same file name are
        // there, up to 5000 ms.
        TestSupport.waitFor(() -> sending.events.contains("completed") && null != pending(service, out.getFileName()), 5000);
        assertTrue(sending.events.contains("progress"));
        // Looked up again because the lambda's result is not kept. The entry was present when the
        // wait ended.
        return pending(service, out.getFileName());
    }

    /**
     * Matches by file name only and returns the first hit in list order, so if two pending files
     * share a name, the earlier one is returned; it returns null when none matches.
     */
    private static FileMessage pending(MessageService service, String name) {
        for (FileMessage message : service.getPendingFileMessages()) {
            if (name.equals(message.getFileName())) {
                return message;
            }
        }
        return null;
    }

    static File write(String name) throws Exception {
        File file = new File(TestSupport.context().getCacheDir(), name);
        byte[] data = new byte[20000];
        // Seeded with the name's hash, so a given name always yields the same 20000 bytes and
        // rewriting the file keeps its content.
        new Random(name.hashCode()).nextBytes(data);
        // Overwrites any file of that name left in the cache directory.
        Files.write(file.toPath(), data);
        return file;
    }
}
