/*
 * Opens a TCP connection to an NTRIP caster, sends an HTTP/1.0 GET for the configured mountpoint
 * (with Basic credentials when a username is set), then reads the reply and stream in blocks,
 * handing each block and status codes to a listener. connect() runs the blocking socketConnect on
 * a pooled thread, and that loop lasts until end of stream or an exception, after which the
 * finally block closes everything. close() and writeGGA() work on the same socket and stream
 * fields from other threads. All settings stay in the Builder, which the client keeps and reads
 * through its getters.
 */
package cn.rensator.rtklib.ntrip;

import android.util.Log;

import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ntrip Socket 客户端
 */
public class NtripClient {

    private static final String TAG = NtripClient.class.getName();

    /**
     * Connect waits at most 10 s. After that, any single read that waits 20 s without data throws
     * SocketTimeoutException, which is reported as NTRIP_SOCKET_TIME_OUT.
     */
    private static final int CONNECT_TIME_OUT = 10 * 1000;
    private static final int SOCKET_TIME_OUT = 20 * 1000;

    /**
     * Size of the reused read buffer, so a caster message longer than 4096 bytes reaches the
     * listener across several callbacks.
     */
    private static final int SOCKET_READ_MAX = 4096;

    /**
     * Assigned by socketConnect on the worker thread and used by close and writeGGA from the
     * caller's thread; null until the first connect.
     */
    private Socket         nsocket;
    private InputStream    nis;
    private OutputStream   nos;
    /**
     * Each connect call is one task here; a cached pool reuses an idle thread or starts a new one.
     */
    private ExecutorService threadPoolExecutor = Executors.newCachedThreadPool();

    private Builder builder;

    public static Builder builder() {
        return new Builder();
    }

    public NtripClient(Builder builder) {
        this.builder = builder;
    }

    public String getnServer() {
        return builder.nServer;
    }

    public int getnPort() {
        return builder.nPort;
    }

    public String getnMountpoint() {
        return builder.nMountpoint;
    }

    public String getnUsername() {
        return builder.nUsername;
    }

    public String getnPassword() {
        return builder.nPassword;
    }

    /**
     * Blocks for the whole session, so call it through connect rather than on a thread that must
     * stay responsive; every outcome is reported only through the listener, never returned or
     * thrown.
     */
    public void socketConnect() {
        try {
            // 连接域名和端口
            InetSocketAddress sockaddr = new InetSocketAddress(getnServer(), getnPort());
            //创建一个Socket对象
            nsocket = new Socket();
            //连接
            nsocket.connect(sockaddr, CONNECT_TIME_OUT);
            //判断客户端和服务器是否连接成功
            if (nsocket.isConnected()) {
                nsocket.setSoTimeout(SOCKET_TIME_OUT);
                //返回此套接字的输入流  用于接收服务端发送过来的数据
                nis = nsocket.getInputStream();
                //返回此套接字的输出流  用于给服务端发送信息
                nos = nsocket.getOutputStream();
                //构造http报文头
                String request = "GET /" + getnMountpoint() + " HTTP/1.0\r\n";
                request += "User-Agent: NTRIP JavaNTRIPClient/20190711\r\n";
                request += "Accept: */*\r\n";
                // The header is added only for a non-empty username; "user:pass" is encoded by
                // StringUtil.ToBase64.
                if (getnUsername().length() > 0) {
                    request += "Authorization: Basic " + StringUtil.ToBase64(getnUsername() + ":" + getnPassword());
                }
                request += "\r\n";
                request += "Connection: close\r\n";
                // 给服务器发送数据
                nos.write(request.getBytes());

                byte[] buffer = new byte[SOCKET_READ_MAX];

                //读取数据，每次最多读取 SOCKET_READ_MAX 字节
                int len = nis.read(buffer, 0, SOCKET_READ_MAX);
                while (len != -1) {
                    // Copies exactly len bytes into a new array, so the listener keeps its data
                    // while the shared buffer is overwritten by the next read.
                    byte[] received = new byte[len];
                    System.arraycopy(buffer, 0, received, 0, len);
                    if (null != builder.listener) {
                        // NTRIP_CONNECT_SUCCESS is sent before every block, including the first
                        // one that carries the caster's text reply, and only when a listener is
                        // set.
                        setStatus(RtkConstance.NTRIP_CONNECT_SUCCESS);
                        builder.listener.onDataReceived(received);
                    }
                    // Runs for every block, not only the first, so binary correction data is also
                    // scanned as text.
                    ntripAuthState(len, buffer, builder.listener);
                    // 继续读取下次传来的数据
                    len = nis.read(buffer, 0, SOCKET_READ_MAX);
                }
            } else {
                setStatus(RtkConstance.NTRIP_UNCONNECT_ERROR);
            }
        } catch (SocketTimeoutException exceptionSocket) {
            Log.e(TAG, "ntrip SocketTimeoutException " + exceptionSocket);
            setStatus(RtkConstance.NTRIP_SOCKET_TIME_OUT);
            Log.e(TAG, exceptionSocket.getMessage());
        } catch (Exception exception) {
            Log.e(TAG, "ntrip Exception " + exception);
            setStatus(RtkConstance.NTRIP_UNCONNECT_ERROR);
            Log.e(TAG, exception.getMessage());
        } finally {
            Log.e(TAG, "finally ");
            try {
                if (null != nis)
                    nis.close();
                if (null != nos)
                    nos.close();
                if (null != nsocket)
                    nsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Decodes the block as text and picks one status in this order: starts with "ICY 200 OK" gives
     * 201, contains "401 Unauthorized" gives -301, and any block without "error"
     * (case-insensitive) gives STATUS_SUCCESS. Only blocks containing "error" reach the specific
     * checks. For example, "ERROR - Bad Password" lowercases to a match for NTRIP_BAD_PASSWORD,
     * while "error 500" matches none and gives NTRIP_UNKNOW_ERROR.
     */
    private void ntripAuthState(int len, byte[] buffer, NtripClientListener listener) {
        if (len >= 1) {
            String s = new String(buffer, 0, len);
            if (s.startsWith("ICY 200 OK")) {
                Log.d(TAG, "ICY 200 OK");
                if (null != listener)
                    listener.onStatus(201);
            } else if (s.contains("401 Unauthorized")) {
                Log.d(TAG, "401 Unauthorized");
                if (null != listener)
                    listener.onStatus(-301);

            } else if (!s.toLowerCase().contains("error")) {
                if (null != listener)
                    listener.onStatus(NtripConstants.STATUS_SUCCESS);
                Log.d(TAG, "success");
            } else if (s.toLowerCase().contains("error - mount point invalid")) {
                Log.w(TAG, "error mount point");
                if (null != listener)
                    listener.onStatus(NtripConstants.NTRIP_MOUNTPOINT_INVALID);
            } else if (s.toLowerCase().contains("error - bad password")) {
                if (null != listener)
                    listener.onStatus(NtripConstants.NTRIP_BAD_PASSWORD);
            } else if (s.toLowerCase().contains("error - account invalid")) {
                if (null != listener)
                    listener.onStatus(NtripConstants.NTRIP_ACCOUNT_INVALID);
            } else {
                if (null != listener)
                    listener.onStatus(NtripConstants.NTRIP_UNKNOW_ERROR);
            }
        }
    }

    /**
     * Does nothing when no listener was set on the builder.
     */
    private void setStatus(int status) {
        if (null != builder.listener) {
            builder.listener.onStatus(status);
        }
    }

    /**
     * Returns at once; the connection result arrives later through the listener on the pool
     * thread.
     */
    public void connect() {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                socketConnect();
            }
        });
    }

    /**
     * Closing the socket from another thread makes the read blocked in socketConnect throw. That
     * ends the loop through the generic catch, which reports NTRIP_UNCONNECT_ERROR. The fields are
     * not cleared.
     */
    public void close() {
        try {
            if (null != nis)
                nis.close();
            if (null != nos)
                nos.close();
            if (null != nsocket)
                nsocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes the string's bytes as-is on the stream that carried the request, so the caller must
     * supply the sentence terminator. Write errors are only logged.
     */
    public void writeGGA(String gga) {
        try {
            if (null != nsocket && nsocket.isConnected()) {
                if (null != nos) {
                    if (null != gga.getBytes()) {
                        nos.write(gga.getBytes());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Defaults are port 2101 and empty strings. Each setter returns the builder for chaining.
     * build passes this builder itself, so setters called on it afterwards change the built
     * client's settings.
     */
    public final static class Builder {
        private String              nServer     = "";
        private int                 nPort       = 2101;
        private String              nMountpoint = "";
        private String              nUsername   = "";
        private String              nPassword   = "";
        private NtripClientListener listener;

        public NtripClient build() {
            return new NtripClient(this);
        }

        public Builder setListener(NtripClientListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setnMountpoint(String nMountpoint) {
            this.nMountpoint = nMountpoint;
            return this;
        }

        public Builder setnPassword(String nPassword) {
            this.nPassword = nPassword;
            return this;
        }

        public Builder setnPort(int nPort) {
            this.nPort = nPort;
            return this;
        }

        public Builder setnServer(String nServer) {
            this.nServer = nServer;
            return this;
        }

        public Builder setnUsername(String nUsername) {
            this.nUsername = nUsername;
            return this;
        }
    }
}
