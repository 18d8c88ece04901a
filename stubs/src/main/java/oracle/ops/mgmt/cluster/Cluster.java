/* Stand-in for the clusterware library's cluster-wide checks (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;

import oracle.ops.mgmt.trace.Trace;

public class Cluster {

    /**
     * True when the port is free on every address: an address of this machine is tested by
     * binding the port, another address by trying to connect to it.
     */
    public static boolean isPortAvailable(String[] ipAddresses, int port) throws ClusterOperationException {
        if (port < 1 || port > 65535)
            throw new ClusterOperationException("Invalid port: " + port);
        if (ipAddresses == null || ipAddresses.length == 0)
            throw new ClusterOperationException("No addresses given");
        for (int i = 0; i < ipAddresses.length; i++) {
            InetAddress addr;
            try {
                addr = InetAddress.getByName(ipAddresses[i]);
            } catch (IOException e) {
                throw new ClusterOperationException("Unknown address " + ipAddresses[i]);
            }
            if (!isFree(addr, port))
                return false;
        }
        return true;
    }

    private static boolean isFree(InetAddress addr, int port) {
        boolean local;
        try {
            local = addr.isLoopbackAddress() || addr.isAnyLocalAddress() || NetworkInterface.getByInetAddress(addr) != null;
        } catch (IOException e) {
            local = false;
        }
        if (local) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                s.bind(new InetSocketAddress(addr, port));
                return true;
            } catch (IOException e) {
                Trace.out("port " + port + " on " + addr + " is in use: " + e.getMessage());
                return false;
            } finally {
                try {
                    if (s != null)
                        s.close();
                } catch (IOException e) {
                    Trace.out(e);
                }
            }
        }
        Socket c = new Socket();
        try {
            c.connect(new InetSocketAddress(addr, port), 2000);
            return false;
        } catch (IOException e) {
            return true;
        } finally {
            try {
                c.close();
            } catch (IOException e) {
                Trace.out(e);
            }
        }
    }
}
