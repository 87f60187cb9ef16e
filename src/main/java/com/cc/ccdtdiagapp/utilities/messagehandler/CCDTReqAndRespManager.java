/*
 * Runs a Bluetooth serial session with the dongle and translates between the screens' intents and
 * binary frames. Work is split over three threads. On the main thread, onStartCommand turns an
 * intent into a frame and queues its write on a single writer thread. A reader thread cuts the
 * byte stream into frames by the header's length field and posts each frame to the main-thread
 * handler. handleFrame then matches a reply to its pending request by major sequence number,
 * cancels that request's timeout and broadcasts the result. The image upgrade is a chain: a
 * header, then one packet per acknowledged packet, then status messages that complete a part and
 * start the next.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.parser.Mapper;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the RFCOMM link to the dongle. Requests arrive as service start intents; every frame, both ways, is a
 * 10-byte header (command id, major and minor sequence numbers, session id, ACK/NACK status, periodicity, payload
 * length) followed by the payload. Replies and the dongle's own messages become the local broadcasts that the
 * screens register for. Frames are handled on the main thread, so broadcasts keep the order of the frames.
 */
public class CCDTReqAndRespManager extends Service {

    /**
     * Values of header byte 0, the command id.
     */
    public static final int SESSION = 1, READ_GROUP = 3, UNSUBSCRIBE = 4, FAULTLIST_ALL = 6, FAULTLIST_SINCE_RESET = 7,
            FAULT_ATTRIBUTE = 8, SNAPSHOT_LIST = 9, WRITE = 10, SNAPSHOT = 11, DOWNLOAD_IMAGE = 20, PACKET = 21,
            CANCEL = 25, STATUS = 30;
    /**
     * Values of payload byte 0 in a STATUS frame, dispatched in handleStatus.
     */
    public static final int STATUS_CAR = 1, STATUS_DUAL_VCM = 2, STATUS_LOW_END_DONGLE = 3, STATUS_PROGRESS = 4,
            STATUS_COMPLETE = 5, STATUS_FILE_CORRUPTED = 6;
    /**
     * Header layout as written in send and read here: byte 0 command, 1 major sequence, 2 minor
     * sequence, 3 session id, 4 status, 5 periodicity, 6 to 9 payload length as a big-endian int.
     */
    public static final int HEADER_LENGTH = 10;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * How long send waits for a matching reply before responseFailure runs.
     */
    private static final long REPLY_TIMEOUT_MS = 5000;

    /**
     * Written in connect on the writer thread and read on other threads, hence volatile. It gates
     * onStartCommand: a device extra is ignored while connected, and commands are dropped until
     * connected.
     */
    private static volatile boolean serviceAvailable = false;
    /**
     * Set only by the SESSION reply, and cleared on destroy and on link loss.
     */
    public static boolean isSessionCreate = false;
    private static String connectedDeviceName = "";

    /**
     * Assigned in connect on the writer thread. outputStream is written only from that same
     * thread.
     */
    private BluetoothSocket socket;
    private OutputStream outputStream;
    /**
     * One thread keeps writes in the order send queued them, and keeps the blocking connect off
     * the main thread.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * All frame handling, timeouts and broadcasts run on the main looper, so the request map and
     * the upgrade fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Requests by major sequence number, kept for the replies that come later (periodic or one per fault set). */
    private final HashMap<Integer, Request> requests = new HashMap<>();

    /** The data-ID map's text, read once for the Mapper. */
    private String dataIdMapJson;
    /**
     * State of the running upgrade: the images to send, the index of the current one, the stage
     * byte, and whether packet sending is paused for a cancel.
     */
    private List<byte[]> upgradeParts;
    private int upgradePartIndex;
    private int upgradeStage;
    private boolean packetsHeldForCancel;

    /**
     * What a reply needs from its request: the command used to decode it, the group a READ_GROUP
     * asked for, the broadcast action most replies go out under, and the timeout to cancel.
     */
    private static class Request {
        int commandId;
        String dataIdGroup;
        String responseFor;
        Runnable timeout;
    }

    public static boolean isServiceAvailable() {
        return serviceAvailable;
    }

    public static String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Lets a screen stop the service with a local broadcast.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service creation, before any request can arrive, with the same asset whose
        // text is read next.
        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
        // This may be null, because loadJSONFromAssetCommon logs a failure and returns null.
        dataIdMapJson = FileWrite.loadJSONFromAssetCommon("DiagAppUI-DataIDMap.json");
        // Registered with LocalBroadcastManager here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(stopReceiver, new IntentFilter("ACTION_STOP_FOREGROUND_SERVICE"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A device extra starts a connection only while no link is up. connect blocks, so it
            // runs on the writer thread, and any later write queues behind it.
            if (intent != null && intent.hasExtra("device") && !serviceAvailable) {
                BluetoothDevice device = intent.getParcelableExtra("device");
                writer.execute(() -> connect(device));
            } else if (intent != null && intent.hasExtra("commandId") && serviceAvailable) {
                sendRequest(intent);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onStartCommand - CCDTReqAndRespManager", CCDTDiagApp.getAppContext());
        }
        // If the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(stopReceiver);
        serviceAvailable = false;
        isSessionCreate = false;
        // Clearing the flags and pending callbacks stops queued timeouts and frames from being
        // handled after the service is gone.
        handler.removeCallbacksAndMessages(null);
        try {
            // Closing the socket makes the reader's blocking read throw, which ends that thread.
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onDestroy - CCDTReqAndRespManager", CCDTDiagApp.getAppContext());
        }
        // shutdown lets writes already queued finish but accepts no new ones.
        writer.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Opens the link on the writer thread, starts the reader and opens HomePage, which sends the session request.
     */
    private void connect(BluetoothDevice device) {
        try {
            // connect blocks until the link is made or fails. Any exception ends in the toast and
            // stopSelf below.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            DataInputStream inputStream = new DataInputStream(socket.getInputStream());
            connectedDeviceName = device.getName();
            // Set only after both streams exist, so onStartCommand never writes to a null
            // outputStream.
            serviceAvailable = true;
            // The reader gets its own thread because readFully blocks.
            new Thread(() -> readFrames(inputStream), "CCDT-reader").start();
            // NEW_TASK is required because the activity is started from a Service context.
            handler.post(() -> {
                Intent home = new Intent(CCDTDiagApp.getAppContext(), HomePage.class);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
            });
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - connect - CCDTReqAndRespManager", CCDTDiagApp.getAppContext());
            handler.post(() -> {
                Toast.makeText(CCDTDiagApp.getAppContext(), R.string.connect_failed, Toast.LENGTH_SHORT).show();
                stopSelf();
            });
        }
    }

    private void readFrames(DataInputStream inputStream) {
        try {
            while (true) {
                byte[] header = new byte[HEADER_LENGTH];
                inputStream.readFully(header);
                // Bytes 6 to 9, read big-endian, give the payload length. For example, 00 00 00 05
                // makes a 15-byte frame.
                int length = ByteBuffer.wrap(header, 6, 4).getInt();
                byte[] frame = new byte[HEADER_LENGTH + length];
                System.arraycopy(header, 0, frame, 0, HEADER_LENGTH);
                // readFully waits for the whole payload, so a frame split across socket reads is
                // put back together.
                inputStream.readFully(frame, HEADER_LENGTH, length);
                // Each frame is a new array, so the posted lambda never sees a later frame's
                // bytes.
                handler.post(() -> handleFrame(frame));
            }
        } catch (IOException e) {
            // Any read failure, including end of stream (EOFException), is treated as a lost link.
            handler.post(this::linkLost);
        }
    }

    /** The link is gone: the screens stop the service and go back to ConnectActivity. */
    private void linkLost() {
        serviceAvailable = false;
        isSessionCreate = false;
        broadcast(new Intent("SESSION_DISCONNECTED"));
        broadcast(new Intent("MOVE_TO_CONNECT_PAGE"));
        stopSelf();
    }

    //------------------------------------------------ requests ------------------------------------------------//

    private void sendRequest(Intent intent) throws Exception {
        // Missing extras default to 0 or null. The payload that is built depends on the command.
        int commandId = intent.getIntExtra("commandId", 0);
        String group = intent.getStringExtra("dataIdGroup");
        int periodicity = intent.getIntExtra("periodicity", 0);
        ArrayList<Object> names = (ArrayList<Object>) intent.getSerializableExtra("paramNames");
        ArrayList<Object> values = (ArrayList<Object>) intent.getSerializableExtra("paramValues");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        switch (commandId) {
            case READ_GROUP:
                // Writes one 2-byte big-endian ID per field of the group, in the JSON key order.
                // Integer.decode accepts "0x1A2B" as well as decimal, and 0x1A2B is written as 1A
                // 2B, since write keeps only the low 8 bits.
                JSONObject fields = InitializeConstantVariable.dataIDMap.getJSONObject(group);
                for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                    int id = Integer.decode(fields.getJSONObject(it.next()).getString("ID"));
                    payload.write(id >> 8);
                    payload.write(id);
                }
                // A periodicity above 0 marks the request as periodic in a shared flag.
                if (periodicity > 0)
                    AppConstant.isPrevOnePeriodicReq = true;
                break;
            case FAULT_ATTRIBUTE:
            case SNAPSHOT:
                // One byte only, because write(int) keeps the low 8 bits of the value.
                payload.write((Integer) values.get(0));
                break;
            case WRITE:
                // Layout: a count byte, then for each parameter its ID (2 bytes), its length (1
                // byte) and its value as a big-endian number of that length. For example, value
                // 300 with Length 2 writes 01 2C.
                payload.write(names.size());
                for (int i = 0; i < names.size(); i++) {
                    JSONObject field = findField((String) names.get(i));
                    int id = Integer.decode(field.getString("ID"));
                    int length = field.getInt("Length");
                    payload.write(id >> 8);
                    payload.write(id);
                    payload.write(length);
                    payload.write(uint(((Number) values.get(i)).longValue(), length));
                }
                break;
            case DOWNLOAD_IMAGE:
                // The image upgrade builds its own frames, so none of the code below runs for it.
                startImageUpgrade();
                return;
        }
        // Raw bytes from the caller are appended after any payload built above.
        byte[] dids = intent.getByteArrayExtra("didArray");
        if (dids != null)
            payload.write(dids);
        Request request = new Request();
        request.commandId = commandId;
        request.dataIdGroup = group;
        // The reply's broadcast action is read now, when the request is made, not when the reply
        // arrives.
        request.responseFor = PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext());
        // Every request sent from here registers a Request, so every one gets a timeout.
        byte[] frame = send(commandId, intent.getIntExtra("minorSeq", 0), intent.getIntExtra("ackStatus", 0), periodicity, payload.toByteArray(), request);
        String logFolder = intent.getStringExtra("logFolder");
        // When the caller names a log folder, the exact frame is logged as hex.
        if (logFolder != null && !logFolder.isEmpty())
            FileWrite.Log(AppUtility.ByteArraytoHexString(frame), "Log File", logFolder, intent.getStringExtra("logTitle"), CCDTDiagApp.getAppContext());
    }

    /** A data ID of the map by its name, in whichever group it stands. */
    private static JSONObject findField(String name) throws Exception {
        // Groups are searched in key order, and the first group holding the name wins.
        for (Iterator<String> groups = InitializeConstantVariable.dataIDMap.keys(); groups.hasNext(); ) {
            JSONObject group = InitializeConstantVariable.dataIDMap.getJSONObject(groups.next());
            if (group.has(name))
                return group.getJSONObject(name);
        }
        // An unknown name aborts the whole request before anything is sent. onStartCommand logs
        // the exception.
        throw new IllegalArgumentException("No data ID named " + name);
    }

    /**
     * Keeps the low length bytes of value, most significant first, and drops the higher bytes. For
     * example, 0x012345 with length 2 gives 23 45.
     */
    private static byte[] uint(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>= 8)
            bytes[i] = (byte) value;
        return bytes;
    }

    /**
     * Frames and writes one request under the next major sequence number. A request that waits for a reply gets
     * a timeout that reports ResponseFailure.
     */
    private byte[] send(int commandId, int minorSeq, int status, int periodicity, byte[] payload, Request request) {
        // The shared counter may grow past 255, but only its low byte goes into the frame and keys
        // the map, so sequence numbers run 0 to 255 and start over.
        int majorSeq = AppConstant.Request_Major_Seq & 0xFF;
        AppConstant.Request_Major_Seq++;
        ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + payload.length);
        // Each header field is cut to one byte. The length goes as a 4-byte big-endian int,
        // matching what readFrames expects.
        frame.put((byte) commandId).put((byte) majorSeq).put((byte) minorSeq)
                .put((byte) PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()))
                .put((byte) status).put((byte) periodicity).putInt(payload.length).put(payload);
        if (request != null) {
            // The timeout is registered before the write is queued, so a reply that arrives at
            // once still finds its request.
            request.timeout = () -> responseFailure();
            requests.put(majorSeq, request);
            handler.postDelayed(request.timeout, REPLY_TIMEOUT_MS);
        }
        byte[] bytes = frame.array();
        // The write runs later on the writer thread. A failed write is only logged, so its request
        // still times out into ResponseFailure.
        writer.execute(() -> {
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } catch (IOException e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - send - CCDTReqAndRespManager", CCDTDiagApp.getAppContext());
            }
        });
        // This is the same array the writer thread sends; sendRequest uses it for logging.
        return bytes;
    }

    private void responseFailure() {
        // During an upgrade, past the version-details stage, a timeout or a failed reply also
        // marks the upgrade as failed.
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS)
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.RESPONSE_FAIL;
        broadcast(new Intent("ResponseFailure"));
    }

    //------------------------------------------------ upgrade ------------------------------------------------//

    /**
     * Sends the selected image (from files/bin/download/), or, for an MCU file, the parts that C13Parser split it
     * into, one part after the other. A stage of 1 marks the MCU bridge flash of a double flash.
     */
    private void startImageUpgrade() throws IOException {
        String fileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        // The whole file is sent when there are no MCU parts or the file name lacks "mcu" in any
        // case. Otherwise the prepared parts are sent in order.
        if (AppConstant.mcuSelectedFiles.isEmpty() || !AppUtility.containsIgnoreCase(fileName, "mcu")) {
            upgradeParts = Collections.singletonList(Files.readAllBytes(new File(CCDTDiagApp.getAppContext().getFilesDir(), "/bin/download/" + fileName).toPath()));
        } else {
            // new ArrayList copies the shared list, so later changes to that list do not alter the
            // parts being sent.
            upgradeParts = new ArrayList<>(AppConstant.mcuSelectedFiles);
            AppConstant.MCUFilecount = 0;
        }
        upgradePartIndex = 0;
        // The stage is 1 only while the stored MCU_UPGRADE value is BRIDGE_UPDATE_START.
        upgradeStage = "BRIDGE_UPDATE_START".equals(PrefManager.getStringDefault("MCU_UPGRADE", CCDTDiagApp.getAppContext())) ? 1 : 0;
        sendImageHeader();
    }

    private void sendImageHeader() {
        byte[] image = upgradeParts.get(upgradePartIndex);
        // Splits the current part into packets. packetnumber counts the packets acknowledged so
        // far.
        AppConstant.totalUpgradeImage = AppConstant.ccdtPacket.createPackets(image);
        AppConstant.packetnumber = 0;
        UpgradeFragment.transferredPackets = 0;
        packetsHeldForCancel = false;
        byte[] name = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext()).getBytes(StandardCharsets.US_ASCII);
        // Nine fixed bytes: stage, part index and part count (one byte each), image length (4) and
        // packet count (2), then the ASCII file name. For example, the second of 3 parts puts 01
        // 03 in bytes 1 and 2.
        ByteBuffer payload = ByteBuffer.allocate(9 + name.length);
        payload.put((byte) upgradeStage).put((byte) upgradePartIndex).put((byte) upgradeParts.size())
                .putInt(image.length).putShort((short) AppConstant.totalUpgradeImage.length).put(name);
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.INITIATED;
        Request request = new Request();
        request.commandId = DOWNLOAD_IMAGE;
        // The reply to this header reaches handleUpgradeReply, which sends packet 0.
        send(DOWNLOAD_IMAGE, 0, 0, 0, payload.array(), request);
        FileWrite.Log("Image header " + new String(name, StandardCharsets.US_ASCII) + " part " + upgradePartIndex, "Log File", "Upgrade", "Download Image", CCDTDiagApp.getAppContext());
    }

    private void sendNextPacket() {
        // While a cancel is pending, no packet goes out. The flag lets a cancel reply resume from
        // the same packet number.
        if (AppConstant.isCancelRequested == AppConstant.CANCEL_STATE.REQUESTED) {
            packetsHeldForCancel = true;
            return;
        }
        int packet = AppConstant.packetnumber;
        byte[] data = AppConstant.totalUpgradeImage[packet];
        // Payload: the packet number as 2 bytes, then the packet data.
        ByteBuffer payload = ByteBuffer.allocate(2 + data.length).putShort((short) packet).put(data);
        Request request = new Request();
        request.commandId = PACKET;
        // The minor sequence byte comes from a shared counter that rises once per packet sent.
        send(PACKET, AppConstant.Response_Minor_Seq++ & 0xFF, 0, 0, payload.array(), request);
    }

    private void downloadImageStatus(int status) {
        Intent intent = new Intent("DOWNLOAD_IMAGE_STATUS");
        intent.putExtra("packetTransferStatus", status);
        broadcast(intent);
    }

    //------------------------------------------------ replies ------------------------------------------------//

    private void handleFrame(byte[] frame) {
        try {
            // Header bytes are read as unsigned values from 0 to 255.
            int commandId = frame[0] & 0xFF;
            int majorSeq = frame[1] & 0xFF;
            int status = frame[4] & 0xFF;
            byte[] payload = new byte[frame.length - HEADER_LENGTH];
            System.arraycopy(frame, HEADER_LENGTH, payload, 0, payload.length);
            // STATUS frames come unasked and never match a request.
            Request request = commandId == STATUS ? null : requests.get(majorSeq);
            if (request != null)
                handler.removeCallbacks(request.timeout);
            if (commandId == STATUS) {
                handleStatus(payload);
            } else if (commandId == DOWNLOAD_IMAGE || commandId == PACKET || commandId == CANCEL) {
                handleUpgradeReply(commandId, status, payload);
            } else if (status != 0 || request == null) {
                responseFailure();
            } else {
                handleReply(request, frame, payload);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - handleFrame - CCDTReqAndRespManager", CCDTDiagApp.getAppContext());
        }
    }

    private void handleReply(Request request, byte[] frame, byte[] payload) throws Exception {
        // Most replies go out under the stored ResponseFor action. READ_GROUP replaces that action
        // with the group name.
        Intent intent = new Intent(request.responseFor);
        switch (request.commandId) {
            case SESSION:
                // Payload: session id, hardware type and hardware version, then the rest as an
                // ASCII version string. Nothing is broadcast for this reply.
                PrefManager.setIntDefaults("SessionID", payload[0] & 0xFF, CCDTDiagApp.getAppContext());
                AppConstant.hardwareType = payload[1];
                AppConstant.dongleHwVersion = payload[2];
                PrefManager.setStringDefaults("DongleVersion", new String(payload, 3, payload.length - 3, StandardCharsets.US_ASCII), CCDTDiagApp.getAppContext());
                isSessionCreate = true;
                return;
            case READ_GROUP:
                // The payload becomes one hex string with spaces removed, and Mapper decodes it
                // into JSON using the data-ID map text.
                String json = new Mapper().Parser(dataIdMapJson, "CCDT", "LI", request.dataIdGroup, AppUtility.ByteArraytoHexString(payload).replace(" ", ""));
                intent = new Intent(request.dataIdGroup);
                if (request.dataIdGroup.equals("VersionsID")) {
                    intent.putExtra("responseBytes", CCDTReqAndResUtilities.loadVersionResponse(json, CCDTDiagApp.getAppContext()));
                } else {
                    if (request.dataIdGroup.equals("ActiveFault")) {
                        ArrayList<Integer> codes = new ArrayList<>();
                        for (Object value : AppUtility.getParametersValues(json)) {
                            // Zero values are skipped, and fault code 12 being among the rest sets
                            // isDTC12Active.
                            int code = Integer.parseInt(value.toString());
                            if (code != 0)
                                codes.add(code);
                        }
                        AppConstant.isDTC12Active = codes.contains(12);
                        intent.putIntegerArrayListExtra("activeFaults", codes);
                    }
                    intent.putExtra("responseBytes", json);
                }
                break;
            case UNSUBSCRIBE:
                return;
            case FAULTLIST_ALL:
            case FAULTLIST_SINCE_RESET:
                // Fault lists are passed on as the whole frame, header included.
                intent.putExtra("responseBytes", frame);
                break;
            case SNAPSHOT_LIST:
                HashMap<String, ArrayList<Integer>> snapshots = new HashMap<>();
                snapshots.put("SnapShot_Time_Days", new ArrayList<>());
                snapshots.put("SnapShot_Time_Ms", new ArrayList<>());
                ByteBuffer buffer = ByteBuffer.wrap(payload);
                // Layout: a count byte, then for each snapshot 2 unsigned bytes of days and a
                // 4-byte ms value. The count is a signed byte, so a count of 128 or more gives no
                // entries.
                for (int i = buffer.get(); i > 0; i--) {
                    snapshots.get("SnapShot_Time_Days").add(buffer.getShort() & 0xFFFF);
                    snapshots.get("SnapShot_Time_Ms").add(buffer.getInt());
                }
                intent.putExtra("snapshotMap", snapshots);
                break;
            case WRITE:
                JsonObject parameters = new JsonObject();
                ByteBuffer written = ByteBuffer.wrap(payload);
                // Layout: a count byte, then for each value an ID (2 bytes), a length byte and
                // that many value bytes. The value is read as unsigned hex, so 01 2C gives "300",
                // echoed as {"Parameters":{name:{"Value":"300","Unit":...}}}.
                for (int i = written.get(); i > 0; i--) {
                    int id = written.getShort() & 0xFFFF;
                    byte[] value = new byte[written.get()];
                    written.get(value);
                    // An ID that is not in the map becomes its decimal string. findField then
                    // throws, and the reply ends in the log.
                    String name = nameOfId(id);
                    JSONObject field = findField(name);
                    JsonObject parameter = new JsonObject();
                    parameter.addProperty("Value", "" + Long.parseLong(AppUtility.ByteArraytoHexString(value).replace(" ", ""), 16));
                    if (field.has("Unit"))
                        parameter.addProperty("Unit", field.getString("Unit"));
                    parameters.add(name, parameter);
                }
                JsonObject response = new JsonObject();
                response.add("Parameters", parameters);
                intent.putExtra("responseBytes", response.toString());
                break;
            default:
                // Other commands pass the payload bytes on unchanged.
                intent.putExtra("responseBytes", payload);
                break;
        }
        broadcast(intent);
    }

    /**
     * The reverse of findField: returns the first name, in map order, whose ID decodes to id.
     */
    private static String nameOfId(int id) throws Exception {
        for (Iterator<String> groups = InitializeConstantVariable.dataIDMap.keys(); groups.hasNext(); ) {
            JSONObject group = InitializeConstantVariable.dataIDMap.getJSONObject(groups.next());
            for (Iterator<String> names = group.keys(); names.hasNext(); ) {
                String name = names.next();
                if (Integer.decode(group.getJSONObject(name).getString("ID")) == id)
                    return name;
            }
        }
        return "" + id;
    }

    private void handleUpgradeReply(int commandId, int status, byte[] payload) {
        // A cancel reply carries its result in payload byte 0. If the value is not 1 and packets
        // were paused, sending resumes from the held packet.
        if (commandId == CANCEL) {
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.CANCELLED;
            Intent intent = new Intent("UPGRADE_CANCEL_COMMAND_ID");
            intent.putExtra("cancelAckRes", (int) payload[0]);
            broadcast(intent);
            FileWrite.Log("Cancel reply " + payload[0], "Log File", "Upgrade", "Cancel", CCDTDiagApp.getAppContext());
            if (payload[0] != 1 && packetsHeldForCancel)
                handler.post(this::sendNextPacket);
            return;
        }
        // A NACK stops the chain, and no next packet is sent. Up to three payload bytes go out as
        // error_code_1 to error_code_3.
        if (status != 0) {
            UpgradeFragment.nackVal = status;
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NACK_RESPONSE;
            Intent intent = new Intent("NACKResponse");
            for (int i = 0; i < payload.length && i < 3; i++)
                intent.putExtra("error_code_" + (i + 1), payload[i] & 0xFF);
            broadcast(intent);
            FileWrite.Log("NACK " + status, "Log File", "Upgrade", "Download Image", CCDTDiagApp.getAppContext());
            return;
        }
        // The header was accepted: status -1 tells the screens that packets are starting, then
        // packet 0 is sent.
        if (commandId == DOWNLOAD_IMAGE) {
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE;
            downloadImageStatus(-1);
            sendNextPacket();
        } else {
            // Each packet ACK advances the count. Status 0 means more packets follow, and 1 means
            // the last packet of this part was accepted. With 40 packets, the 40th ACK makes
            // packetnumber 40 and sends status 1.
            AppConstant.packetnumber++;
            UpgradeFragment.transferredPackets = AppConstant.packetnumber;
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS;
            if (AppConstant.packetnumber < AppConstant.totalUpgradeImage.length) {
                downloadImageStatus(0);
                sendNextPacket();
            } else {
                downloadImageStatus(1);
            }
        }
    }

    /** The dongle's own messages: car (VCM) status, dual VCM, low-end dongle, and the flashing of an image. */
    private void handleStatus(byte[] payload) {
        Intent intent;
        // payload[0] picks the message kind, and unknown kinds are ignored.
        switch (payload[0]) {
            case STATUS_CAR:
                AppConstant.VCM_STATUS_ON = payload[1] == 1;
                intent = new Intent("CAR_STATUS");
                intent.putExtra("car_status", AppConstant.VCM_STATUS_ON ? AppConstant.VCM_ONLINE : AppConstant.VCM_OFFLINE);
                broadcast(intent);
                broadcast(new Intent("VCM_STATUS_UPDATE"));
                break;
            case STATUS_DUAL_VCM:
                broadcast(new Intent("DUAL_VCM_DETECTED"));
                break;
            case STATUS_LOW_END_DONGLE:
                broadcast(new Intent("LOW_END_DONGLE_DETECTED"));
                break;
            case STATUS_PROGRESS:
                // payload[1] is the progress value. It and the next five bytes go out as signed
                // byte values.
                PrefManager.setIntDefaults("progressPercentageValue", payload[1], CCDTDiagApp.getAppContext());
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.ECU_PROGRESS;
                intent = new Intent("ECU_PROGRESS");
                intent.putExtra("progressPercentageValue", (int) payload[1]);
                intent.putExtra("generic_stat_ecu", (int) payload[2]);
                intent.putExtra("generic_stat_code", (int) payload[3]);
                intent.putExtra("generic_stat_data_1", (int) payload[4]);
                intent.putExtra("retry_count", (int) payload[5]);
                intent.putExtra("max_retry", (int) payload[6]);
                broadcast(intent);
                break;
            case STATUS_COMPLETE:
                FileWrite.Log("Completed part " + upgradePartIndex + " stage " + upgradeStage, "Log File", "Upgrade", "Download Image", CCDTDiagApp.getAppContext());
                // The last part at stage 1 ends with the bridge-complete broadcast and sets
                // MCU_UPGRADE to BRIDGE_UPDATE_STOP; every other completion reports upgrade
                // complete. With 3 parts at stage 0, parts 0 and 1 each start the next part, and
                // part 2 ends the upgrade.
                boolean morePartsToSend = upgradePartIndex + 1 < upgradeParts.size();
                if (!morePartsToSend && upgradeStage == 1) {
                    PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_STOP", CCDTDiagApp.getAppContext());
                    broadcast(new Intent("MCU_BRIDGE_UPGRADE_COMPLETED"));
                } else {
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE;
                    broadcast(new Intent("UPGRADE_COMPLETE_COMMAND_ID"));
                }
                if (morePartsToSend) {
                    // Posted after the broadcast, so its receivers still see the part that has completed.
                    handler.post(() -> {
                        upgradePartIndex++;
                        AppConstant.MCUFilecount = upgradePartIndex;
                        sendImageHeader();
                    });
                }
                break;
            case STATUS_FILE_CORRUPTED:
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.FILE_CORRUPTED;
                broadcast(new Intent("FILE_CORRUPTED"));
                break;
        }
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
    }
}
