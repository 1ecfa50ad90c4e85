// Stand-in for the old STUN helper (de.torrelio.stun) that de/torrelio/sipdemo/SIPClient uses; not served.
// For each STUNInfo it sends a STUN Binding Request (RFC 5389) from the given local port (to the host of
// Settings.serverAddress when that is set) and reads the mapped address of the answer: no answer means
// UDP is blocked, the same address means open access, another one a NAT. The results reach the
// listeners on the main thread.
package de.torrelio.stun;

import android.os.AsyncTask;
import android.util.Log;

import com.ixroren.api.http.impl.ApiVersionKt;
import de.javawi.jstun.test.DiscoveryInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class STUNDiscoveryTask extends AsyncTask<STUNInfo, Void, List<STUNDiscoveryResultEvent>> {
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int TIMEOUT_MS = 2000;
    private static final int ATTEMPTS = 2;

    private final List<STUNDiscoveryResultListener> listeners = new CopyOnWriteArrayList<STUNDiscoveryResultListener>();

    public void addResultListener(STUNDiscoveryResultListener listener) {
        listeners.add(listener);
    }

    @Override
    protected List<STUNDiscoveryResultEvent> doInBackground(STUNInfo... infos) {
        List<STUNDiscoveryResultEvent> results = new ArrayList<STUNDiscoveryResultEvent>();
        for (STUNInfo info : infos) {
            results.add(new STUNDiscoveryResultEvent(this, discover(info), info));
        }
        return results;
    }

    @Override
    protected void onPostExecute(List<STUNDiscoveryResultEvent> results) {
        for (STUNDiscoveryResultEvent event : results) {
            for (STUNDiscoveryResultListener listener : listeners) {
                listener.STUNDiscoveryResultChanged(event);
            }
        }
    }

    private DiscoveryInfo discover(STUNInfo info) {
        DatagramSocket socket = null;
        try {
            // The app's server, when Settings.serverAddress names one, stands in for the host the code names
            String host = URI.create(ApiVersionKt.onConfiguredServer("stun://" + info.getHost() + "/")).getHost();
            InetAddress server = InetAddress.getByName(host);
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(info.getLocalPort()));
            socket.connect(server, info.getPort());
            DiscoveryInfo result = new DiscoveryInfo(socket.getLocalAddress());
            result.setLocalPort(socket.getLocalPort());
            socket.setSoTimeout(TIMEOUT_MS);

            byte[] transactionId = new byte[12];
            new SecureRandom().nextBytes(transactionId);
            byte[] request = new byte[20];
            request[1] = 0x01; // Binding Request, no attributes
            putInt(request, 4, MAGIC_COOKIE);
            System.arraycopy(transactionId, 0, request, 8, 12);

            byte[] buffer = new byte[512];
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                socket.send(new DatagramPacket(request, request.length));
                try {
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.receive(answer);
                    InetSocketAddress mapped = mappedAddress(buffer, answer.getLength(), transactionId);
                    if (mapped == null) {
                        continue;
                    }
                    result.setPublicIP(mapped.getAddress(), mapped.getPort());
                    if (mapped.getAddress().equals(result.getLocalIP()) && mapped.getPort() == result.getLocalPort()) {
                        result.setOpenAccess();
                    } else if (mapped.getPort() == result.getLocalPort()) {
                        result.setFullCone();
                    } else {
                        result.setSymmetric();
                    }
                    return result;
                } catch (SocketTimeoutException timeout) {
                    // try again, then report UDP as blocked
                }
            }
            result.setBlockedUDP();
            return result;
        } catch (Exception e) {
            Log.w("STUNDiscoveryTask", "STUN discovery failed", e);
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** The (XOR-)MAPPED-ADDRESS of a Binding Success Response to our transaction, or null. */
    private static InetSocketAddress mappedAddress(byte[] msg, int length, byte[] transactionId) throws Exception {
        if (length < 20 || msg[0] != 0x01 || msg[1] != 0x01) {
            return null;
        }
        for (int i = 0; i < 12; i++) {
            if (msg[8 + i] != transactionId[i]) {
                return null;
            }
        }
        int pos = 20;
        while (pos + 4 <= length) {
            int type = ((msg[pos] & 0xff) << 8) | (msg[pos + 1] & 0xff);
            int attrLength = ((msg[pos + 2] & 0xff) << 8) | (msg[pos + 3] & 0xff);
            int value = pos + 4;
            if (value + attrLength > length) {
                return null;
            }
            if ((type == 0x0020 || type == 0x0001) && msg[value + 1] == 0x01 && attrLength >= 8) {
                int port = ((msg[value + 2] & 0xff) << 8) | (msg[value + 3] & 0xff);
                byte[] address = new byte[4];
                System.arraycopy(msg, value + 4, address, 0, 4);
                if (type == 0x0020) {
                    port ^= MAGIC_COOKIE >>> 16;
                    for (int i = 0; i < 4; i++) {
                        address[i] ^= (byte) (MAGIC_COOKIE >>> (24 - 8 * i));
                    }
                }
                return new InetSocketAddress(InetAddress.getByAddress(address), port);
            }
            pos = value + ((attrLength + 3) & ~3);
        }
        return null;
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }
}
