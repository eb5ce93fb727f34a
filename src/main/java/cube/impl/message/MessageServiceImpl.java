/*
 * Connects the app's messaging API to the "CubeMessaging" cellet over the cellcloud talk service.
 * Outgoing messages are checked, wrapped in a "push" action dialect and parked in a cache keyed by
 * send timestamp. Server replies reach dialogue(), which routes them by action name to handlers
 * that settle those entries and notify listeners on the UI thread. A "notify" from the server
 * triggers a "pull"; pulled and history messages are parsed from JSON into typed entities, and
 * incoming file messages wait per sender until accepted or rejected. The file dispatcher and the
 * pending-file map exist only after start(Context); stop() drops both and unregisters from the
 * talk service.
 */
package cube.impl.message;

import android.content.Context;

import cube.service.CubeEngine;
import cube.service.CubeErrorCode;
import cube.service.Session;
import cube.service.message.CustomMessage;
import cube.service.message.FileMessage;
import cube.service.message.ImageMessage;
import cube.service.message.MessageEntity;
import cube.service.message.MessageHistoryListener;
import cube.service.message.MessageListener;
import cube.service.message.MessageService;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.Receiver;
import cube.service.message.Sender;
import cube.service.message.TextMessage;
import cube.service.message.VideoClipMessage;
import cube.service.message.VoiceClipMessage;
import cube.utils.CubePreferences;
import cube.utils.Log;
import cube.utils.UIHandler;
import cube.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.cellcloud.talk.Primitive;
import net.cellcloud.talk.TalkListener;
import net.cellcloud.talk.TalkService;
import net.cellcloud.talk.TalkServiceFailure;
import net.cellcloud.talk.dialect.ActionDialect;
import net.cellcloud.talk.dialect.Dialect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the public MessageService and as a TalkListener; the talk callbacks (contacted,
 * quitted, dialogue, failed) arrive only after start has registered this instance with
 * TalkService.
 */
public class MessageServiceImpl implements MessageService, TalkListener {

    /**
     * Taken from CubeEngine in start and again on every sendMessage, so the sender stamped on a
     * message reflects the current login; stop sets it to null.
     */
    private Session session;

    /**
     * Package-visible so the static Report* runnables below can reach it. addMessageListener
     * refuses null and duplicates. Every notification walks it by index inside a runnable posted
     * with UIHandler.runOnUiThreadAsync.
     */
    List<MessageListener> messageListeners = new ArrayList<>();

    /**
     * Holds only the listener of the latest queryMessageHistory call. processHistoryAck calls it
     * once and clears it, so a second query sent before the first reply replaces the first
     * listener.
     */
    private MessageHistoryListener messageHistoryListener = null;

    /**
     * Incoming file messages from pull and history replies, grouped by sender cube id.
     * rejectMessage removes entries, and quitted and stop clear the map. It is null until start
     * creates it.
     */
    private ConcurrentHashMap<String,Vector<FileMessage>> pendingSenderFileMessages;

    /**
     * Set in start and set to null in stop; sendMessage, acceptMessage and processAcceptAck call
     * into it.
     */
    private FileMessageDispatcher dispatcher = null;

    private boolean isStarted = false;

    /**
     * Set to true on a notify and back to false on push-ack, pull-ack, history-ack and stop;
     * nothing in this class reads it.
     */
    protected boolean notified = false;

    private Context mContext;

    /**
     * Outgoing messages awaiting push-ack, keyed by send timestamp, which processPushAck matches
     * against the reply's time.send. Entries leave on push-ack, whether it reports success or
     * failure, or at once when talk refuses the push.
     */
    private ConcurrentHashMap<Long,MessageEntity> sendMsgCache = null;
    /**
     * Files accepted in HTTP mode, keyed by send timestamp, waiting for the accept-ack that
     * carries their download URL.
     */
    private ConcurrentHashMap<Long,FileMessage> acceptMsgCache = null;

    /**
     * Only the two caches are created here; the dispatcher, the pending map and the listener
     * registration wait for start.
     */
    public MessageServiceImpl() {
        if (sendMsgCache == null) {
            sendMsgCache = new ConcurrentHashMap<>();
        }
        if (acceptMsgCache == null) {
            acceptMsgCache = new ConcurrentHashMap<>();
        }

    }

    /**
     * Sends a "history" request and returns at once; the page arrives later through
     * processHistoryAck. Returns false without sending when the cellet is not connected. A true
     * result only means the request was handed to talk, whose own return value is ignored.
     */
    @Override
    public boolean queryMessageHistory(long begin, long end, String name, int page, int once
            ,MessageHistoryListener listener) {

        if (!TalkService.getInstance().isCalled("CubeMessaging")) {
            return false;
        }

        // The page size is clamped to 1..20: 0 becomes 1, 35 becomes 20, and 12 stays 12.
        if (once <= 0) {
            once = 1;
        }
        else if (once >20){
            once = 20;
        }

        // Pages start at 1, so page 0 or a negative page becomes 1; there is no upper bound.
        if (page <= 0) {
            page = 1;
        }

        // A null name queries the current user's own history, using the cube id of the engine's
        // session.
        if (name == null) {
            name = CubeEngine.getInstance().getSession().getCubeId();
        }

        // Stored before the request goes out so that a fast reply still finds it.
        messageHistoryListener = listener;

        ActionDialect action = new ActionDialect();
        action.setAction("history");

        JSONObject jsonData = new JSONObject();
        // A JSONException here is only printed, and the request is still sent with whatever fields
        // were set.
        try {
            jsonData.put("begin",begin);
            jsonData.put("end",end);
            jsonData.put("name",name);
            jsonData.put("page",page);
            jsonData.put("once",once);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        action.appendParam("data",jsonData);
        TalkService.getInstance().talk("CubeMessaging",action);

        return true;
    }

    /**
     * Flattens every sender's vector into a new list; the order follows map iteration, then the
     * order within each vector. The map is created in start, so this needs start to have run.
     */
    @Override
    public List<FileMessage> getPendingFileMessages() {

        List<FileMessage> list = new ArrayList<>();
        for (Vector<FileMessage> vector : pendingSenderFileMessages.values()) {
            for (FileMessage file : vector) {
                list.add(file);
            }
        }

        return list;
    }

    /**
     * Marks the file INPROGRESS and sends "accept" with the file's JSON. In HTTP mode the file is
     * cached until accept-ack supplies its URL. In nucleus mode the download is handed to the
     * dispatcher at once. Returns false without caching or sending when the cellet is not
     * connected, but the status has already been set to INPROGRESS. The file stays in
     * pendingSenderFileMessages.
     */
    @Override
    public boolean acceptMessage(FileMessage file) {
        // In HTTP mode the URL flag is set on the file before it is serialized into the accept
        // action below.
        if (CubePreferences.getTransportProtocol() == FileMessageAgent.MODE_HTTP) {
            file.setUrl(true);
        }

        file.setStatus(MessageStatus.INPROGRESS);

        ActionDialect action = new ActionDialect();
        action.setAction("accept");
        action.appendParam("message",file.toJSON());

        // Kept before talking: the accept-ack and the chunks may come back before talk returns.
        boolean ret = TalkService.getInstance().isCalled("CubeMessaging");
        if (ret) {
            if (CubePreferences.getTransportProtocol() == FileMessageAgent.MODE_HTTP) {
                // Keyed by getSendTimestamp because processAcceptAck looks the file up by the
                // time.send field echoed in the reply.
                acceptMsgCache.put(file.getSendTimestamp(), file);
            } else if (CubePreferences.getTransportProtocol() == FileMessageAgent.MODE_NUCLEUS) {
                dispatcher.dispatchDownloadFile(file);
            }
            ret = TalkService.getInstance().talk("CubeMessaging",action);
        }

        return ret;
    }

    /**
     * Works only for a sender that still has a pending vector; otherwise it returns false and
     * sends nothing. It sends "reject", ignores talk's result, removes the file using its equals,
     * and drops the sender key once that sender's vector is empty, so the map holds no empty
     * vectors.
     */
    @Override
    public boolean rejectMessage(FileMessage file) {
        Sender sender = file.getSender();
        String cubeId = sender.getCubeId();
        Vector<FileMessage> vector = pendingSenderFileMessages.get(cubeId);
        if (null == vector) {
            return false;
        }

        ActionDialect action = new ActionDialect();
        action.setAction("reject");
        action.appendParam("message",file.toJSON());
        TalkService.getInstance().talk("CubeMessaging",action);

        vector.remove(file);
        if (vector.isEmpty()) {
            pendingSenderFileMessages.remove(cubeId);
        }

        return true;
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        // Null is ignored, and a listener already present by equals is not added twice.
        if (null == listener) {
            return;
        }

        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        if (null == listener) {
            return;
        }

        messageListeners.remove(listener);
    }

    public boolean isStarted() {
        return this.isStarted;
    }

    /**
     * Synchronized so that two concurrent sends cannot both pass the timestamp-collision loop and
     * claim the same cache key. Checks run in this order: null entity, receiver, file presence,
     * file length, connection. Each failure except the null case sets FAIL, posts one Report*
     * runnable with its own error code and returns false. True only means talk accepted the push;
     * the final outcome comes through processPushAck.
     */
    @Override
    public synchronized boolean sendMessage(MessageEntity entity) {
        if (null == entity) {
            if (messageListeners.size() > 0) {
                // With a null entity, each listener receives onFailed(null, NullMessage), and no
                // status can be set.
                UIHandler.runOnUiThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < messageListeners.size(); ++i) {
                            MessageListener listener = messageListeners.get(i);
                            listener.onFailed(entity, CubeErrorCode.NullMessage);
                        }
                    }
                });
            }
            return false;
        }
        Log.i("fldymessage","sendMessage:"+entity.toJSON());
        // The session is read again on every call. A message already in FAIL keeps its earlier
        // send timestamp, so a resend reuses it; any other message is stamped with the current
        // time.
        session = CubeEngine.getInstance().getSession();

        // 设置发件人
        entity.setSender(new Sender(session.getCubeId(), session.getDisplayName()));

        // 设置发送时间
        if (MessageStatus.FAIL != entity.getStatus())
            entity.setSendTimestamp(System.currentTimeMillis());

        // 判断是否有收件人
        if (null == entity.getReceiver()) {
            // A message without a receiver is never pushed; listeners get NoReceiver.
            entity.setStatus(MessageStatus.FAIL);

            if (messageListeners.size() > 0) {
                UIHandler.runOnUiThreadAsync(new ReportNoReceiver(this, entity));
            }

            return false;
        }

        // 判断文件是否存在
        if (entity instanceof FileMessage) {
            FileMessage fileMessage = (FileMessage) entity;
            // A file message must point at an existing local file; a null or missing file is
            // reported as ContentError.
            if (null == fileMessage.getFile() || !fileMessage.getFile().exists()) {
                entity.setStatus(MessageStatus.FAIL);

                if (messageListeners.size() > 0) {
                    UIHandler.runOnUiThreadAsync(new ReportContentError(this, entity));
                }

                return false;
            }

            // 进行长度判断
            if (FileTransferUtils.checkOutOfLength(fileMessage.getFile())) {
                // The size limit is decided by FileTransferUtils.checkOutOfLength; oversized files
                // are reported as OutOfLimit and never pushed.
                entity.setStatus(MessageStatus.FAIL);

                if (messageListeners.size() > 0) {
                    UIHandler.runOnUiThreadAsync(new ReportOutOfLimit(this, entity));
                }

                return false;
            }
        }

        // Nothing is cached or pushed while the cellet link is not established; listeners get
        // NetworkNotReachable.
        if (!TalkService.getInstance().isCalled("CubeMessaging")) {
            entity.setStatus(MessageStatus.FAIL);

            if (messageListeners.size() > 0) {
                UIHandler.runOnUiThreadAsync(new ReportNetworkNotReachable(this, entity));
            }

            return false;
        }

        ActionDialect dialect = convertDialect(entity);

        //对涉案消息暂存队列
        // Kept before talking: the push-ack may come back before talk returns.
        entity.setStatus(MessageStatus.INPROGRESS);
        // Keeps cache keys unique, since acks are matched only by send timestamp. For example, if
        // a message stamped 1000 is still awaiting its ack, the next one stamped 1000 moves to
        // 1001, or to 1002 if 1001 is also taken.
        while (sendMsgCache.containsKey(entity.getSendTimestamp())) {
            entity.setSendTimestamp(entity.getSendTimestamp() + 1);
        }
        sendMsgCache.put(entity.getSendTimestamp(),entity);
        boolean ret = TalkService.getInstance().talk("CubeMessaging", dialect);

        if (!ret) {
            // Removes the entry added just above, so a push that talk refused leaves no entry
            // waiting for an ack that will never come.
            sendMsgCache.remove(entity.getSendTimestamp());
            entity.setStatus(MessageStatus.FAIL);

            if (messageListeners.size() > 0) {
                UIHandler.runOnUiThreadAsync(new ReportNetworkNotReachable(this, entity));
            }

            return false;
        }

        // The upload of a file message starts as soon as talk accepts the push, without waiting
        // for push-ack; addTask is counted in FileTransferUtils first.
        if (Utils.isFileMessage(entity.getType())) {
            FileTransferUtils.addTask();
            FileMessage fm = (FileMessage) entity;
            dispatcher.dispatchUploadFile(fm);
        }

        return true;
    }

    /**
     * Must run before any file send, accept, reject or incoming file message, because those use
     * the dispatcher and the pending map created here. Repeated calls keep the existing dispatcher
     * and map and register the listener only once.
     */
    public void start(Context context) {
        this.mContext = context;

        if (null == dispatcher) {
            dispatcher = new FileMessageAgent();
        }

        if (null == pendingSenderFileMessages) {
            pendingSenderFileMessages = new ConcurrentHashMap<>();
        }

        session = CubeEngine.getInstance().getSession();

        if (!TalkService.getInstance().hasListener(this)) {
            TalkService.getInstance().addListener(this);
        }

        this.isStarted = true;
    }

    /**
     * Unregisters from talk, clears pending offers and drops the dispatcher. sendMsgCache and
     * acceptMsgCache keep their entries. A later start creates a new dispatcher.
     */
    public void stop() {
        TalkService.getInstance().removeListener(this);

        if (null != pendingSenderFileMessages) {
            pendingSenderFileMessages.clear();
        }

        if (null != dispatcher) {
            dispatcher = null;
        }

        this.notified = false;
        this.isStarted = false;
        this.session = null;
    }

    @Override
    public void contacted(String identifier, String tag) {
        // Only the identifier is checked; a new connection triggers no work in this class.
        if (!identifier.equals("CubeMessaging")) {
            return;
        }
    }

    /**
     * When the messaging cellet link quits, all pending incoming file offers are discarded; the
     * send and accept caches are left untouched.
     */
    @Override
    public void quitted(String identifier, String tag) {
        if (!identifier.equals("CubeMessaging")) {
            return;
        }

        pendingSenderFileMessages.clear();
    }

    /**
     * Routes server replies by action name. Replies for other cellets, non-dialect primitives,
     * dialects that are not ActionDialect, and unknown action names are ignored.
     */
    @Override
    public void dialogue(String identifier, Primitive primitive) {
        // 不是本 Cellet 的消息，直接返回
        if (!identifier.equals("CubeMessaging")) {
            return;
        }

        // 不是电文则直接返回
        if (!primitive.isDialectal()) {
            return;
        }

        Dialect dialect = primitive.getDialect();

        if (dialect instanceof ActionDialect) {
            ActionDialect action = (ActionDialect) dialect;
            String name = action.getAction();

            Log.i("fldy","===>ack:"+name);
            if (name.equals("notify")) { // notify
                processNotify(action);
            } else if (name.equals("push-ack")) { // push-ack
                processPushAck(action);
            } else if (name.equals("pull-ack")) { // pull-ack
                processPullAck(action);
            } else if (name.equals("accept-ack")) { // accept-ack
                processAcceptAck(action);
            } else if (name.equals("history-ack")) {
                processHistoryAck(action);
            } else if (name.equals("query-ack")) {
                // query-ack is ignored
            } else if (name.equals("reject-ack")) { // reject-ack
                processRejectAck(action);
            }
        }
    }

    @Override
    public void failed(String tag, TalkServiceFailure failure) {
        // Only failures whose source list includes the messaging cellet are logged; no message
        // state changes and no listener hears of it.
        if (failure.getSourceCelletIdentifierList().contains("CubeMessaging")) {
            Log.e("fldymessage","message failed:"+failure.getCode().getCode()+": "+failure.getDescription());
        }
    }

    /**
     * The server announces new messages with notify; the client answers with a pull stamped with
     * the current time, and the messages come back as pull-ack.
     */
    private void processNotify(ActionDialect action) {
        notified = true;
        ActionDialect pull = new ActionDialect();
        pull.setAction("pull");
        pull.appendParam("time", System.currentTimeMillis());
        TalkService.getInstance().talk("CubeMessaging", pull);
    }

    /**
     * Reads state.code, data.time.send to find the cached message, and data.time.timestamp and
     * data.sn to stamp it. A missing send, timestamp or sn defaults to 0. A missing state or data
     * makes the reply throw JSONException and be dropped, leaving the cache entry in place.
     */
    private void processPushAck(ActionDialect action) {
        notified = false;

        try {
            JSONObject jsonState = action.getParamAsJSON("state");
            int code = jsonState.getInt("code");
            JSONObject jsonData = action.getParamAsJSON("data");

            JSONObject jsonTime = jsonData.getJSONObject("time");

            long sendTimestamp = 0;
            long timestamp = 0;
            int sn = 0;
            if (jsonTime.has("send")) {
                sendTimestamp = jsonTime.getLong("send");
            }
            if (jsonTime.has("timestamp")) {
                timestamp = jsonTime.getLong("timestamp");
            }
            if (jsonData.has("sn")) {
                sn = jsonData.getInt("sn");
            }

            //处理发送ack
            final MessageEntity entity = sendMsgCache.get(sendTimestamp);
            if (null == entity) {
                Log.e("fldymessage","message is null !");
            } else if (code == ActionConst.STATE_OK) {
                entity.setTimestamp(timestamp);
                entity.resetSerialNumber(sn);
                entity.setStatus(MessageStatus.SUCCESS);

                // 遍历回调
                if (messageListeners.size() > 0) {
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < messageListeners.size(); ++i) {
                                MessageListener listener = messageListeners.get(i);
                                listener.onSent(entity);
                            }
                        }
                    });
                }

                // Removed after posting the callback; the runnable holds the entity itself, so
                // removal does not affect delivery.
                sendMsgCache.remove(sendTimestamp);
            } else {
                entity.setTimestamp(timestamp);
                entity.resetSerialNumber(sn);
                entity.setStatus(MessageStatus.FAIL);

                if (messageListeners.size() > 0) {
                    UIHandler.runOnUiThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < messageListeners.size(); ++i) {
                                MessageListener listener = messageListeners.get(i);
                                listener.onFailed(entity, CubeErrorCode.convertErrorCode(code));
                            }
                        }
                    });
                }

                sendMsgCache.remove(sendTimestamp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses each pulled message; entries convertMessageEntity cannot parse come back null and are
     * skipped. Each delivered message gets its own runnable. A JSONException stops the loop, but
     * messages already posted stay delivered.
     */
    private void processPullAck(ActionDialect action) {
        notified = false;

        try {
            JSONObject jsonData = action.getParamAsJSON("data");
            JSONArray jsonMessages = jsonData.getJSONArray("messages");
            int len = jsonMessages.length();
            for (int i = 0; i < len; ++i) {
                JSONObject json = jsonMessages.getJSONObject(i);
                final MessageEntity message = convertMessageEntity(json);
                if (null == message) {
                    continue;
                }

                // Text and custom messages are complete on arrival, so they are marked SUCCESS and
                // passed straight to onReceived.
                if (message.getType() == MessageType.Text || message.getType() == MessageType.Custom) {
                    message.setStatus(MessageStatus.SUCCESS);

                    if (this.messageListeners.size() > 0) {
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < messageListeners.size(); ++i) {
                                    MessageListener listener = messageListeners.get(i);
                                    listener.onReceived(message);
                                }
                            }
                        });
                    }
                } else if (Utils.isFileMessage(message.getType())) {
                    final FileMessage file = (FileMessage) message;

                    // A file already on disk is reused only when its length equals the announced
                    // size; for an announced 2048 bytes, a local file of 2048 bytes is attached,
                    // and a partial 1024-byte file is ignored.
                    File downloadedFile = FileTransferUtils.findFile(file.getType(), file.getFileName());

                    if (null != downloadedFile && downloadedFile.length() == file.getFileSize()) {
                        file.setFile(downloadedFile);
                    }

                    String identity = message.getSender().getCubeId();

                    // Queued under the sender's cube id for a later accept or reject. Duplicates
                    // are not checked, so a file pulled twice is queued twice.
                    Vector<FileMessage> vector = this.pendingSenderFileMessages.get(identity);
                    if (null != vector) {
                        vector.add(file);
                    }
                    else {
                        vector = new Vector<>();
                        vector.add(file);
                        this.pendingSenderFileMessages.put(identity, vector);
                    }

                    // File messages stay INPROGRESS until the receiver accepts and downloads them.
                    file.setStatus(MessageStatus.INPROGRESS);
                    if (messageListeners.size() > 0) {
                        UIHandler.runOnUiThreadAsync(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < messageListeners.size(); ++i) {
                                    MessageListener listener = messageListeners.get(i);
                                    listener.onReceived(file);
                                }
                            }
                        });
                    }
                } else {
                    Log.w("Unknown message type");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only in HTTP mode; in nucleus mode the download was already dispatched by
     * acceptMessage. A non-OK code, or a file not found in the cache, changes nothing, and a
     * non-OK reply leaves the cached entry in place.
     */
    private void processAcceptAck(ActionDialect action) {
        if (CubePreferences.getTransportProtocol() == FileMessageAgent.MODE_HTTP) {
            try {
                JSONObject jsonTcpMessage = action.getParamAsJSON("message");
                JSONObject jsonTcpState = action.getParamAsJSON("state");
                int tcpCode = jsonTcpState.getInt("code");
                if (tcpCode == ActionConst.STATE_OK) {
                    JSONObject jsonTcpTime = jsonTcpMessage.getJSONObject("time");
                    long timestamp = jsonTcpTime.getLong("send");
                    // remove both finds and clears the entry, so a repeated ack for the same send
                    // time finds nothing and does not download twice.
                    final FileMessage tempFile = acceptMsgCache.remove(timestamp);
                    if (tempFile != null) {
                        JSONObject jsonTcpFile = jsonTcpMessage.getJSONObject("file");
                        String httpurl = jsonTcpFile.getString("url");
                        // Images and video clips need the thumbUrl field as well; if it is
                        // missing, JSONException ends the handling and nothing is downloaded.
                        if (tempFile.getType() == MessageType.Image) {
                            String thumbhttpurl = jsonTcpFile.getString("thumbUrl");
                            ImageMessage msg = (ImageMessage) tempFile;
                            msg.setThumbUrl(thumbhttpurl);
                        }
                        if (tempFile.getType() == MessageType.VideoClip) {
                            String thumbhttpurl = jsonTcpFile.getString("thumbUrl");
                            VideoClipMessage msg = (VideoClipMessage) tempFile;
                            msg.setThumbUrl(thumbhttpurl);
                        }
                        tempFile.setUrl(httpurl);
                        dispatcher.dispatchDownloadFile(tempFile);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * reject-ack is received but needs no handling; rejectMessage has already removed the file
     * locally.
     */
    private void processRejectAck(ActionDialect action) {
    }

    /**
     * Rebuilds one page of history and hands it to the stored listener together with the paging
     * values the server echoes back. The listener is called directly here, not posted through
     * UIHandler like the other callbacks. Every parsed message is marked SUCCESS, and file
     * messages are also queued in the pending map, as in processPullAck.
     */
    private void processHistoryAck(ActionDialect action) {
        notified = false;

        List<MessageEntity> messageList = new ArrayList<>();

        try {
            JSONObject jsonData = action.getParamAsJSON("data");

            JSONArray jsonMessages = jsonData.getJSONArray("messages");
            // All seven fields are required; if any is missing, JSONException skips the callback
            // and the listener stays stored.
            String name = jsonData.getString("name");
            int total = jsonData.getInt("total");
            int page = jsonData.getInt("page");
            int once = jsonData.getInt("once");
            long begin = jsonData.getLong("begin");
            long end = jsonData.getLong("end");

            int len = jsonMessages.length();

            for (int i = 0; i < len; ++i) {
                JSONObject json = jsonMessages.getJSONObject(i);

                MessageEntity message = convertMessageEntity(json);
                if (null == message) {
                    continue;
                }
                message.setStatus(MessageStatus.SUCCESS);

                if (message.getType() == MessageType.Text || message.getType() == MessageType.Custom) {
                    messageList.add(message);
                } else if (Utils.isFileMessage(message.getType())) {
                    FileMessage file = (FileMessage) message;

                    File downloadedFile = FileTransferUtils.findFile(file.getType(), file.getFileName());

                    if (null != downloadedFile && downloadedFile.length() == file.getFileSize()) {
                        file.setFile(downloadedFile);
                    }

                    String identity = message.getSender().getCubeId();

                    Vector<FileMessage> vector = this.pendingSenderFileMessages.get(identity);
                    if (null != vector) {
                        vector.add(file);
                    }
                    else {
                        vector = new Vector<>();
                        vector.add(file);
                        this.pendingSenderFileMessages.put(identity, vector);
                    }

                    messageList.add(file);
                } else {
                    Log.i("Unknown message type");
                }
            }

            // Called once and then cleared, so a later history-ack with no new query reaches no
            // listener.
            if (null != messageHistoryListener) {
                messageHistoryListener.onHistory(begin, end, name, total, page, once, messageList);
                messageHistoryListener = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert message entity to action dialect.
     */
    protected ActionDialect convertDialect(MessageEntity message) {
        // Text, custom and file types become a push action carrying the entity's JSON under data;
        // any other type yields null.
        ActionDialect dialect = null;

        if (message instanceof TextMessage
                || message instanceof CustomMessage
                || Utils.isFileMessage(message.getType())) {
            dialect = new ActionDialect();
            dialect.setAction("push");
            dialect.appendParam("data", message.toJSON());
        }

        return dialect;
    }

    /**
     * Convert json to message entity.
     */
    protected MessageEntity convertMessageEntity(JSONObject json) {
        // Returns null when from, to or time is missing, when the type is not text, custom or a
        // file type, or when any required field throws JSONException; both callers skip null.
        MessageEntity message = null;

        try {
            JSONObject jsonFrom = json.getJSONObject("from");
            JSONObject jsonTo = json.getJSONObject("to");
            JSONObject jsonTime = json.getJSONObject("time");

            int sn = 0;
            if (json.has("sn")) {
                sn = json.getInt("sn");
            }

            // The display name falls back to the cube id: {"name":"u1"} yields a sender named u1
            // with display name u1.
            Sender sender = new Sender(jsonFrom.getString("name"),
                    jsonFrom.has("displayName") ? jsonFrom.getString("displayName") : jsonFrom.getString("name"));
            Receiver receiver = new Receiver(jsonTo.getString("name"),
                    jsonTo.has("displayName") ? jsonTo.getString("displayName") : jsonTo.getString("name"));
            // Text and file messages treat a missing or empty group as none; custom messages take
            // the group as it is, null included.
            String group = null;
            if (json.has("group")) {
                group = json.getString("group");
            }

            // Any missing time field defaults to 0.
            long sendTimestamp = 0;
            long receiveTimestamp = 0;
            long timestamp = 0;
            if (jsonTime.has("send")) {
                sendTimestamp = jsonTime.getLong("send");
            }
            if (jsonTime.has("receive")) {
                receiveTimestamp = jsonTime.getLong("receive");
            }
            if (jsonTime.has("timestamp")) {
                timestamp = jsonTime.getLong("timestamp");
            }

            MessageType type = MessageType.parse(json.getString("type"));
            if (type == MessageType.Text) {
                // 文本消息
                String content = json.getString("content");
                TextMessage entity = new TextMessage();
                entity.setContent(content);
                entity.setSender(sender);
                entity.setReceiver(receiver);
                entity.setSendTimestamp(sendTimestamp);
                entity.setReceiveTimestamp(receiveTimestamp);
                if (null != group && !"".equals(group)) {
                    entity.setGroupId(group);
                }
                entity.setTimestamp(timestamp);
                entity.resetSerialNumber(sn);

                message = entity;
            } else if (type == MessageType.Custom) {
                // 自定义消息
                CustomMessage custom = new CustomMessage(receiver, sender);

                // 头字段
                JSONObject jsonHeader = json.getJSONObject("header");
                // Each header value is read as a string; a non-string value is converted by
                // JSONObject.getString.
                Iterator<?> iter = jsonHeader.keys();
                while (iter.hasNext()) {
                    String key = iter.next().toString();
                    String value = jsonHeader.getString(key);
                    custom.setHeader(key, value);
                }

                // 内容字段
                if (json.has("body")) {
                    String body = json.getString("body");
                    custom.setBody(body);
                }

                // Custom messages take only timestamp and sn from the parsed values; the send and
                // receive times are not applied to them.
                custom.setGroupId(group);
                custom.setTimestamp(timestamp);
                custom.resetSerialNumber(sn);

                message = custom;
            } else if (Utils.isFileMessage(type)) {
                // File name, size and modified time are required; modified is kept as the file's
                // fingerprint.
                JSONObject jsonFile = json.getJSONObject("file");
                String fileName = jsonFile.getString("name");
                long size = jsonFile.getLong("size");
                long fingerPrint = jsonFile.getLong("modified");

                FileMessage file;

                if (type == MessageType.Image) {
                    // Built with no local file, since the content is still on the server; missing
                    // width, height or duration default to 0.
                    ImageMessage image = new ImageMessage(null, receiver, sender);

                    int width = jsonFile.has("width") ? jsonFile.getInt("width") : 0;
                    int height = jsonFile.has("height") ? jsonFile.getInt("height") : 0;
                    image.setImageSize(width, height);

                    file = image;
                } else if (type == MessageType.VoiceClip) {
                    VoiceClipMessage audio = new VoiceClipMessage(null, receiver, sender);

                    int duration = jsonFile.has("duration") ? jsonFile.getInt("duration") : 0;
                    audio.setDuration(duration);

                    file = audio;
                } else if (type == MessageType.VideoClip) {
                    VideoClipMessage video = new VideoClipMessage(null, receiver, sender);

                    int duration = jsonFile.has("duration") ? jsonFile.getInt("duration") : 0;
                    video.setDuration(duration);

                    int width = jsonFile.has("width") ? jsonFile.getInt("width") : 0;
                    int height = jsonFile.has("height") ? jsonFile.getInt("height") : 0;
                    video.setResolution(width, height);

                    file = video;
                } else {
                    // Any other file type becomes a plain FileMessage.
                    file = new FileMessage();
                }

                // Records the announced name, size and fingerprint, since there is no local file
                // to read them from.
                file.presetInfo(fileName, size, fingerPrint);

                file.setSender(sender);
                file.setReceiver(receiver);
                file.setSendTimestamp(sendTimestamp);
                file.setReceiveTimestamp(receiveTimestamp);
                if (null != group && !"".equals(group)) {
                    file.setGroupId(group);
                }
                file.setTimestamp(timestamp);
                file.resetSerialNumber(sn);

                message = file;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Posted to the UI thread by sendMessage; gives every listener registered at run time onFailed
     * with NoReceiver for the captured message.
     */
    private static class ReportNoReceiver implements Runnable {

        final MessageServiceImpl service;

        private final MessageEntity message;


        ReportNoReceiver(MessageServiceImpl impl, MessageEntity entity) {
            this.service = impl;
            this.message = entity;
        }

        @Override
        public void run() {
            for(int i = 0; i < this.service.messageListeners.size(); ++i) {
                this.service.messageListeners.get(i).onFailed(this.message, CubeErrorCode.NoReceiver);
            }

        }
    }

    /**
     * Same pattern as ReportNoReceiver, reporting ContentError for a missing or null file.
     */
    private static class ReportContentError implements Runnable {

        final MessageServiceImpl service;

        private final MessageEntity message;


        ReportContentError(MessageServiceImpl impl, MessageEntity entity) {
            this.service = impl;
            this.message = entity;
        }

        @Override
        public void run() {
            for(int i = 0; i < this.service.messageListeners.size(); ++i) {
                this.service.messageListeners.get(i).onFailed(this.message, CubeErrorCode.ContentError);
            }

        }
    }

    /**
     * Same pattern, reporting OutOfLimit for a file that fails the length check.
     */
    private static class ReportOutOfLimit implements Runnable {

        final MessageServiceImpl service;

        private final MessageEntity message;


        ReportOutOfLimit(MessageServiceImpl impl, MessageEntity entity) {
            this.service = impl;
            this.message = entity;
        }

        @Override
        public void run() {
            for(int i = 0; i < this.service.messageListeners.size(); ++i) {
                this.service.messageListeners.get(i).onFailed(this.message, CubeErrorCode.OutOfLimit);
            }

        }
    }

    /**
     * Same pattern, reporting NetworkNotReachable, used both before sending and when talk refuses
     * the push.
     */
    private static class ReportNetworkNotReachable implements Runnable {

        final MessageServiceImpl service;

        private final MessageEntity message;


        ReportNetworkNotReachable(MessageServiceImpl impl, MessageEntity entity) {
            this.service = impl;
            this.message = entity;
        }

        @Override
        public void run() {
            for(int i = 0; i < this.service.messageListeners.size(); ++i) {
                this.service.messageListeners.get(i).onFailed(this.message, CubeErrorCode.NetworkNotReachable);
            }

        }
    }
}
