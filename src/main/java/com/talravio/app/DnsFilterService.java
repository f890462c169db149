/*
 * Runs a VPN whose only route and DNS server is a virtual address, so every system DNS query
 * arrives as a UDP packet on the tunnel. A reader thread copies each packet to a pool of four
 * workers. Each worker parses the question, answers blocked names locally and forwards the rest
 * upstream, then writes the reply back under a shared lock. START, RELOAD and STOP intents drive
 * the lifecycle; shutdown clears alive first, then closes the pools and streams.
 */
package com.talravio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 本地 DNS 拦截隧道。
 *
 * VPN 把自己的 DNS 指向 10.7.0.1，路由也只收 10.7.0.1 这一台。
 * 命中规则的名字回一条拦截答复，其余转发给上游，把结果交回去。
 */
public class DnsFilterService extends VpnService {

    public static final String ACTION_START = "com.talravio.app.START";
    public static final String ACTION_STOP = "com.talravio.app.STOP";
    public static final String ACTION_RELOAD = "com.talravio.app.RELOAD";

    private static final String TUN_IP = "10.7.0.2";
    private static final String DNS_IP = "10.7.0.1";
    private static final String[] UPSTREAM = {"223.5.5.5", "119.29.29.29"};
    private static final String CHANNEL_ID = "jp_running";
    private static final int NOTIFY_ID = 18967;
    private static final String TAG = "JpFilter";

    /** 供界面读取的状态。 */
    public static volatile boolean active = false;
    /**
     * rules and lastLine are written by worker and reader threads and read by the UI. volatile
     * makes those writes visible without locking.
     */
    public static volatile int rules = 0;
    public static volatile String lastLine = "等待网络请求";

    private ParcelFileDescriptor tun;
    private FileInputStream in;
    private FileOutputStream out;
    private ExecutorService packetPool;
    private ExecutorService upstreamPool;
    private RuleStore store;
    private RuleSet ruleSet;
    private Counters counters;
    /** The servers forward tries, in order; read once when the tunnel starts. */
    private String[] upstream;
    private Thread reader;
    /**
     * alive keeps the reader loop running; active is the public copy for the UI.
     */
    private volatile boolean alive;
    /**
     * Up to four workers can write at once, so this lock keeps reply packets from interleaving on
     * the tunnel descriptor.
     */
    private final Object writeLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        counters = new Counters(this);
        store = new RuleStore(this);
        lastLine = "等待网络请求";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which counts as a start request.
        String act = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(act)) {
            shutdown();
            return START_NOT_STICKY;
        }
        if (ACTION_RELOAD.equals(act)) {
            // A reload swaps in a fresh snapshot only while the tunnel is running. Workers that
            // already read the old set finish with it.
            if (alive && store != null) {
                ruleSet = store.snapshot();
                rules = ruleSet.size();
            }
            return START_STICKY;
        }
        // Repeated start requests while the tunnel is running are ignored.
        if (!alive) {
            startTunnel();
        }
        return START_STICKY;
    }

    private void startTunnel() {
        prepareChannel();
        try {
            startForeground(NOTIFY_ID, notification());
        } catch (Throwable fe) {
            // 前台通知失败不影响拦截，继续开隧道。
            Log.d(TAG, "foreground: " + fe.getMessage());
        }

        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.addAddress(TUN_IP, 32);
        builder.addDnsServer(DNS_IP);
        // Only the DNS address is routed into the tunnel, so all other traffic bypasses it.
        builder.addRoute(DNS_IP, 32);
        builder.setMtu(1500);
        // Blocking mode makes in.read wait for a packet instead of returning 0 in a busy loop.
        builder.setBlocking(true);
        try { // 本应用自身的流量不走隧道
            builder.addDisallowedApplication(getPackageName());
        } catch (Exception ignored) {
        }
        ParcelFileDescriptor fd = null;
        try {
            fd = builder.establish();
        } catch (Throwable ignored) {
            fd = null;
        }
        // When establish fails or returns null, no VPN permission is in place, so the service
        // stops instead of running without a tunnel.
        if (fd == null) {
            lastLine = "没有拿到网络授权";
            stopSelf();
            return;
        }
        tun = fd;
        in = new FileInputStream(fd.getFileDescriptor());
        out = new FileOutputStream(fd.getFileDescriptor());
        alive = true;
        active = true;
        lastLine = "等待网络请求";
        // The system property talravio.upstream (comma-separated) names other servers.
        String named = System.getProperty("talravio.upstream");
        upstream = named == null ? UPSTREAM : named.split(",");
        packetPool = Executors.newFixedThreadPool(4);
        upstreamPool = Executors.newCachedThreadPool();

        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The rules load on the reader thread. Until they are ready, ruleSet is null
                    // and handle forwards every query.
                    ruleSet = store.snapshot();
                    rules = ruleSet.size();
                } catch (Throwable ignored) {
                }
                // The buffer is far larger than the 1500-byte MTU, so one read holds a whole
                // packet.
                byte[] buf = new byte[32767];
                while (alive) {
                    try {
                        int n = in.read(buf);
                        if (n <= 0) {
                            continue;
                        }
                        // buf is reused by the next read, so each worker needs its own copy of the
                        // packet.
                        final byte[] packet = new byte[n];
                        System.arraycopy(buf, 0, packet, 0, n);
                        packetPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                handle(packet);
                            }
                        });
                    } catch (Exception e) {
                        // shutdown closes the stream to unblock the read. By then alive is false,
                        // so that expected exception is not logged and the loop ends.
                        if (alive) {
                            Log.d(TAG, "read: " + e.getMessage());
                        }
                        break;
                    }
                }
            }
        }, "jp-dns-reader");
        reader.start();
    }

    private void handle(byte[] packet) {
        try {
            NetPacket.Udp pk = NetPacket.read(packet);
            // Only UDP to port 53 with at least a full 12-byte DNS header is processed; anything
            // else is dropped without a reply.
            if (pk == null || pk.dstPort != 53 || pk.payloadLength < 12) {
                return;
            }
            byte[] q = new byte[pk.payloadLength];
            System.arraycopy(packet, pk.payloadOffset, q, 0, q.length);
            DnsCodec.Question qq = DnsCodec.readQuestion(q, 0, q.length);
            // An empty name covers root queries, and names that begin with a compression pointer
            // are ignored as well.
            if (qq == null || qq.name.isEmpty()) {
                return;
            }

            byte[] answer;
            // Reading the field once means a reload in the middle of this call cannot change which
            // rules apply.
            RuleSet rs = ruleSet;
            if (rs != null && rs.hit(qq.name)) {
                answer = DnsCodec.blockedAnswer(q, qq);
                counters.addBlock();
                lastLine = "已拦截 " + qq.name;
            } else {
                answer = forward(q);
                if (answer == null) {
                    return; // 转发失败：不回答复
                }
            }
            // The reply packet is built from the parsed packet pk and the DNS answer.
            byte[] reply = NetPacket.reply(pk, answer);
            synchronized (writeLock) {
                // out becomes null during shutdown, and the late reply is then discarded.
                FileOutputStream o = out;
                if (o != null) {
                    o.write(reply);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "packet: " + e.getMessage());
        }
    }

    private byte[] forward(final byte[] q) {
        // Servers are tried in order. The second is queried only when the first fails, times out
        // or returns fewer than 12 bytes.
        for (final String server : upstream) {
            Future<byte[]> f = upstreamPool.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() {
                    DatagramSocket s = null;
                    try {
                        s = new DatagramSocket();
                        // The 2.5 s socket timeout sits under the 3 s wait in f.get, so a slow
                        // server usually fails inside the task. The worst case is about 6 s for
                        // both servers.
                        s.setSoTimeout(2500);
                        if (!protect(s)) { // 上游查询的套接字不走隧道
                            return null;
                        }
                        s.connect(InetAddress.getByName(server), 53);
                        s.send(new DatagramPacket(q, q.length));
                        byte[] buf = new byte[4096];
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        if (p.getLength() < 12) {
                            return null;
                        }
                        byte[] a = new byte[p.getLength()];
                        System.arraycopy(p.getData(), p.getOffset(), a, 0, a.length);
                        return a;
                    } catch (Exception e) {
                        return null;
                    } finally {
                        if (s != null) {
                            s.close();
                        }
                    }
                }
            });
            try {
                byte[] a = f.get(3, TimeUnit.SECONDS);
                if (a != null) {
                    return a;
                }
            } catch (Exception e) {
                // On a timeout or interrupt the task is cancelled with interruption and the next
                // server is tried.
                f.cancel(true);
            }
        }
        return null;
    }

    private Notification notification() {
        Intent open = new Intent(this, HomeActivity.class);
        // FLAG_IMMUTABLE is only added from API 23, where it exists.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                Build.VERSION.SDK_INT >= 23
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        return b.setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.notify_title))
                .setContentIntent(pi)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * From API 26, a notification needs its channel to exist before startForeground. Creating the
     * same channel again has no further effect.
     */
    private void prepareChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notify_title), NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private void shutdown() {
        // alive is cleared before the streams close, so the reader loop exits and its read error
        // is not logged. A service that never got its tunnel keeps the line that says why.
        boolean wasAlive = alive;
        alive = false;
        active = false;
        if (wasAlive) {
            lastLine = "已停止";
        }
        try {
            if (packetPool != null) {
                packetPool.shutdownNow();
            }
        } catch (Exception ignored) {
        }
        try {
            if (upstreamPool != null) {
                upstreamPool.shutdownNow();
            }
        } catch (Exception ignored) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (tun != null) {
                tun.close();
            }
        } catch (Exception ignored) {
        }
        in = null;
        out = null;
        tun = null;
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // shutdown can run twice, after a STOP and again here. The null checks and repeated pool
        // shutdowns make the second run harmless.
        shutdown();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The system calls onRevoke when VPN permission is taken away. The tunnel is torn down the
        // same way as on STOP.
        shutdown();
        super.onRevoke();
    }
}
