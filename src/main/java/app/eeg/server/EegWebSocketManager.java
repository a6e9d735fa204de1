/*
 * Runs a single EEG WebSocket server per process on a port picked at runtime and forwards messages
 * to its clients. getInstance creates the shared manager from the application context. start finds
 * a free port and builds an EegWebSocketServer around the context, the DeviceJsonFormatter cache
 * and the event handler, then records the server, the port and a running flag. broadcast and
 * sendSnapshot hand messages to a single-thread executor that is created on a successful start. A
 * second construction path reuses the same untyped fields as parallel arrays of int[] state sets
 * and ShapeAppearanceModel values, with port as their entry count.
 */
package app.eeg.server;

import common.IndexedTask;

import android.content.Context;
import android.util.Log;
import android.util.StateSet;

import com.google.android.material.shape.ShapeAppearanceModel;

import app.ui.DeviceEventHandler;

import com.google.gson.JsonParser;

import event.BridgeMessage;
import event.EventType;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * EEG WebSocket 管理器 - 单例模式
 * 管理 EEG WebSocket 服务器的生命周期
 */
public final class EegWebSocketManager {

    /**
     * These fields are untyped and cast where used, and what they hold depends on the constructor:
     * the Context path puts an AtomicBoolean in running and a DeviceJsonFormatter in jsonCache,
     * while initFields puts an int[][] and a ShapeAppearanceModel[] there.
     */
    public Object context;
    public Object server;
    public Object executor;

    // 服务器状态
    public Object deviceEventHandler;
    public Object errorMessage;
    public Serializable running;

    // 设备状态缓存
    public Object jsonCache;

    /**
     * Holds the bound port, or -1 when no server runs; in the state-set path it counts registered
     * entries instead.
     */
    public int port;

    public static EegWebSocketManager instance;

    public EegWebSocketManager(Context context) {
        this.running = new AtomicBoolean(false);
        DeviceJsonFormatter formatter = new DeviceJsonFormatter();
        // The cache starts with the same strings the formatter produces on failure, so clients get
        // a defined shape before any device data arrives.
        formatter.connectedJson = "{\"connected\":false}";
        formatter.stateJson = "{\"state\":-1,\"stateName\":\"UNKNOWN\",\"physicalState\":-1,\"physicalStateName\":\"UNKNOWN\",\"streamsActive\":false,\"dataReady\":false}";
        formatter.devicesJson = "[]";
        formatter.deviceList = Collections.EMPTY_LIST;
        this.jsonCache = formatter;
        this.port = -1;
        this.context = context;
    }

    public EegWebSocketManager(ShapeAppearanceModel defaultValue) {
        initFields();
        registerHandler(StateSet.WILD_CARD, defaultValue);
    }

    /**
     * 获取单例实例
     */
    public static synchronized EegWebSocketManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the singleton does not keep the caller's
            // context; later calls ignore their argument.
            instance = new EegWebSocketManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 启动服务器（自动选择可用端口）
     */
    public synchronized boolean start() {
        // Calling start again while running returns true and leaves the existing server untouched.
        if (((AtomicBoolean) this.running).get()) {
            return true;
        }

        this.errorMessage = null;
        int freePort = findFreePort(16);
        this.startServer(freePort);
        // If the first port could not be bound, a second port is searched with 32 random probes
        // and tried once; the return value reflects the last attempt.
        if (!((AtomicBoolean) this.running).get()) {
            int backupPort = findFreePort(32);
            this.startServer(backupPort);
        }

        return ((AtomicBoolean) this.running).get();
    }

    /**
     * 查找可用端口
     */
    public static int findFreePort(int maxRetries) {
        Random random = new Random();

        for (int i = 0; i < maxRetries; i++) {
            // nextInt(64512) yields 0..64511, so ports fall in 1024..65535; e.g. 0 gives 1024 and
            // 64511 gives 65535.
            int port = 1024 + random.nextInt(64512);
            if (isPortFree(port)) {
                return port;
            }
        }

        // When the random probes fail, ports are scanned upward from 1024; 0 is returned if none
        // binds, and startServer treats that as no port.
        for (int i = 1024; i <= 65535; i++) {
            if (isPortFree(i)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * 检查端口是否可用
     */
    public static boolean isPortFree(int port) {
        ServerSocket s = null;

        try {
            // A port counts as free when a ServerSocket can bind to it; the finally block closes
            // the socket so the port is released before the caller binds it.
            s = new ServerSocket(port);
            s.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 初始化状态集存储
     */
    public void initFields() {
        // Replaces the Context-path values: running and jsonCache become 10-slot parallel arrays,
        // and port, still 0, is the next free index.
        this.context = new ShapeAppearanceModel();
        this.running = new int[10][];
        this.jsonCache = new ShapeAppearanceModel[10];
    }

    /**
     * 启动服务器
     *
     * @param port 端口号
     */
    public void startServer(int port) {
        // A port of 0 or below comes from findFreePort finding nothing; the fields are reset so
        // running stays false.
        if (port <= 0) {
            this.errorMessage = "没有可用端口";
            ((AtomicBoolean) this.running).set(false);
            this.server = null;
            this.port = -1;
            Log.e("EEGWebSocketManager", "Start server failed: no available port");
            return;
        }
        EegWebSocketServer eegWebSocketServer;
        eegWebSocketServer = new EegWebSocketServer(port, (Context) this.context, (DeviceJsonFormatter) this.jsonCache, (DeviceEventHandler) this.deviceEventHandler);
        try {
            // Server and port are stored only if start() returns without IOException. Otherwise
            // the catch clears them and keeps running false.
            eegWebSocketServer.start();
            this.server = eegWebSocketServer;
            this.port = port;
            // The executor is created on the first success and recreated if it was shut down, so
            // broadcast finds a live one after a successful start.
            if (this.executor == null || ((ExecutorService) this.executor).isShutdown() || ((ExecutorService) this.executor).isTerminated()) {
                this.executor = Executors.newSingleThreadExecutor();
            }

            ((AtomicBoolean) this.running).set(true);
            this.errorMessage = null;
            Log.i("EEGWebSocketManager", "WebSocket server started on port " + port);
        } catch (IOException e) {
            Log.e("EEGWebSocketManager", "Start server failed on port " + port, e);
            this.errorMessage = e.getMessage();
            ((AtomicBoolean) this.running).set(false);
            this.server = null;
            this.port = -1;
        }

    }

    /**
     * 为状态集登记对应的值；首个或空状态集的值同时作为默认值
     *
     * @param types   状态集
     * @param handler 对应的值
     */
    public void registerHandler(int[] types, ShapeAppearanceModel handler) {
        // port is the next free index; the entry at index 0, or any entry with an empty state set,
        // also becomes the default stored in context.
        int index = port;
        if (index == 0 || types.length == 0) {
            this.context = handler;
        }
        // Growth adds 10 slots and copies both arrays so types and handlers keep matching indices;
        // e.g. registering index 10 grows both arrays to 20.
        if (index >= ((int[][]) running).length) {
            int newSize = index + 10;
            int[][] newTypes = new int[newSize][];
            System.arraycopy((int[][]) running, 0, newTypes, 0, index);
            running = newTypes;
            ShapeAppearanceModel[] newHandlers = new ShapeAppearanceModel[newSize];
            System.arraycopy((ShapeAppearanceModel[]) jsonCache, 0, newHandlers, 0, index);
            jsonCache = newHandlers;
        }

        ((int[][]) running)[index] = types;
        ((ShapeAppearanceModel[]) jsonCache)[index] = handler;
        port = index + 1;

    }

    /**
     * 广播消息到所有连接的客户端
     * 自动检查服务器状态和连接情况
     *
     * @param message 要发送的消息
     */
    public void broadcast(BridgeMessage message) {
        // A message is dropped, not queued, when there is no server, no client or no live
        // executor; otherwise it is sent on the executor thread through IndexedTask 7.
        if (server != null) {
            EegWebSocketServer s = (EegWebSocketServer) server;
            if (!s.connections.isEmpty()) {
                if (executor != null && !((ExecutorService) executor).isShutdown() && !((ExecutorService) executor).isTerminated()) {
                    ((ExecutorService) executor).execute(new IndexedTask(7, this, message));
                }
            }
        }
    }

    /**
     * 构建快照消息并广播
     */
    public void sendSnapshot(EventType type, String jsonStr) {
        try {
            // 构建消息
            BridgeMessage msg = new BridgeMessage(type, JsonParser.parseString(jsonStr));

            // 广播消息
            broadcast(msg);

        } catch (Throwable e) {
            Log.w("EEGWebSocketManager", "Build WebSocket snapshot failed: " + type, e);
        }
    }

    public EegWebSocketManager() {}

}
