// Stand-in for Cell Cloud's TalkService: one TCP connection to the server carrying the called cellets' dialects.
package net.cellcloud.talk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.cellcloud.talk.dialect.Dialect;
import net.cellcloud.talk.dialect.Wire;

import org.json.JSONException;
import org.json.JSONObject;

public final class TalkService {

    private static final TalkService instance = new TalkService();

    private static final int TIMEOUT = 5000;

    private final List<TalkListener> listeners = new ArrayList<>();

    private volatile Link link = null;

    private TalkService() {
    }

    public static TalkService getInstance() {
        return instance;
    }

    public boolean call(String[] cellets, InetSocketAddress address, TalkCapacity capacity) {
        Link old = this.link;
        if (null != old) {
            hangUp(old.called.toArray(new String[0]));
        }

        String tag = address.getHostString() + ":" + address.getPort();
        Link link;
        try {
            Socket socket = new Socket();
            try {
                socket.connect(address, TIMEOUT);
                link = new Link(socket, tag, cellets.length);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        } catch (IOException e) {
            fireFailed(tag, new TalkServiceFailure(TalkFailureCode.CALL_FAILED, e.toString(), Arrays.asList(cellets)));
            return false;
        }

        this.link = link;
        Thread reader = new Thread(() -> read(link), "talk-" + tag);
        reader.setDaemon(true);
        reader.start();

        try {
            Wire.write(link.out, Wire.call(cellets));
            // Blocks until the server has answered for every cellet.
            link.answers.await(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (IOException | InterruptedException e) {
            // The reader reports the lost connection.
        }
        return true;
    }

    public void hangUp(String[] cellets) {
        Link link = this.link;
        if (null == link) {
            return;
        }
        for (String cellet : cellets) {
            if (link.called.remove(cellet)) {
                fireQuitted(cellet, link.tag);
            }
        }
        if (link.called.isEmpty()) {
            close(link);
        }
    }

    public boolean isCalled(String cellet) {
        Link link = this.link;
        return null != link && link.called.contains(cellet);
    }

    public boolean talk(String cellet, Dialect dialect) {
        Link link = this.link;
        if (null == link || !link.called.contains(cellet)) {
            return false;
        }
        try {
            Wire.send(link.out, cellet, dialect);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void addListener(TalkListener listener) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public void removeListener(TalkListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public boolean hasListener(TalkListener listener) {
        synchronized (this.listeners) {
            return this.listeners.contains(listener);
        }
    }

    public void sleep() {
    }

    public void wakeup() {
    }

    public void resetInterval(long interval) {
    }

    private void close(Link link) {
        link.closing = true;
        if (this.link == link) {
            this.link = null;
        }
        try {
            link.socket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private void read(Link link) {
        try {
            JSONObject frame;
            while (null != (frame = Wire.read(link.in))) {
                String type = frame.getString("type");
                String cellet = frame.optString("cellet");
                if (Wire.CONTACTED.equals(type)) {
                    link.called.add(cellet);
                    fireContacted(cellet, link.tag);
                    link.answers.countDown();
                } else if (Wire.REFUSED.equals(type)) {
                    fireFailed(link.tag, new TalkServiceFailure(TalkFailureCode.CALL_FAILED,
                            "Cellet refused: " + cellet, Arrays.asList(cellet)));
                    link.answers.countDown();
                } else {
                    fireDialogue(cellet, new Primitive(Wire.receive(frame)));
                }
            }
        } catch (IOException | JSONException e) {
            // Handled below as a lost connection.
        }

        if (link.closing) {
            return;
        }
        close(link);
        List<String> lost = new ArrayList<>(link.called);
        link.called.clear();
        for (String cellet : lost) {
            fireQuitted(cellet, link.tag);
        }
        fireFailed(link.tag, new TalkServiceFailure(TalkFailureCode.TALK_LOST, "Connection lost", lost));
    }

    private List<TalkListener> listeners() {
        synchronized (this.listeners) {
            return new ArrayList<>(this.listeners);
        }
    }

    private void fireContacted(String cellet, String tag) {
        for (TalkListener listener : listeners()) {
            listener.contacted(cellet, tag);
        }
    }

    private void fireQuitted(String cellet, String tag) {
        for (TalkListener listener : listeners()) {
            listener.quitted(cellet, tag);
        }
    }

    private void fireDialogue(String cellet, Primitive primitive) {
        for (TalkListener listener : listeners()) {
            listener.dialogue(cellet, primitive);
        }
    }

    private void fireFailed(String tag, TalkServiceFailure failure) {
        for (TalkListener listener : listeners()) {
            listener.failed(tag, failure);
        }
    }

    private static final class Link {

        final Socket socket;

        final String tag;

        final BufferedReader in;

        final Writer out;

        final Set<String> called = ConcurrentHashMap.newKeySet();

        final CountDownLatch answers;

        volatile boolean closing = false;

        Link(Socket socket, String tag, int cellets) throws IOException {
            this.socket = socket;
            this.tag = tag;
            this.in = Wire.reader(socket.getInputStream());
            this.out = Wire.writer(socket.getOutputStream());
            this.answers = new CountDownLatch(cellets);
        }
    }
}
