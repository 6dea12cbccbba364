/*
 * Database endpoint built on the host:port parsing of MCAddress, with a writeable flag used to
 * pick one node from a list. The static convert builds addresses from a DynamicObject connection
 * record. It reads either the cluster entry rows or a single ip value, falling back to a separate
 * port field. toString formats that result with the MCAddress list formatter, and getWriteable
 * picks the address to use.
 */
package kd.bos.mc;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MCDBAddress extends MCAddress {
    /**
     * Stays false until setWriteable is called; getWriteable reads it only when a list holds more
     * than one address.
     */
    private boolean writeable = false;

    public MCDBAddress(String ip, int port) throws UnknownHostException {
        super(ip + ":" + port);
    }

    public MCDBAddress(MCAddress address) throws UnknownHostException {
        // Rebuilt from host and port only, so a scheme parsed by the source is not carried over.
        super(address.getHost() + ":" + address.getPort());
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    private boolean isWriteable() {
        return writeable;
    }

    public static String toString(DynamicObject conn) {
        return MCAddress.toString(convert(conn));
    }

    public static List<MCDBAddress> convert(DynamicObject conn) {
        boolean isCluster = conn.getBoolean("iscluster");
        if (isCluster) {
            // Cluster records use every row of entryentity, with each row's ips and ports fields
            // forming one address.
            return convert(conn.getDynamicObjectCollection("entryentity"));
        }

        String ip = conn.getString("ip");
        try {
            // First treats ip as one or more delimited host:port strings; an empty list from
            // MCAddress.convert is returned as it is, without reaching the port fallback.
            List<MCAddress> addresses = MCAddress.convert(ip);
            List<MCDBAddress> ads = new ArrayList<>(addresses.size());
            for (MCAddress a : addresses) {
                ads.add(new MCDBAddress(a));
            }
            return ads;
        } catch (Exception e) {
            // ignore
        }

        int port = conn.getInt("port");
        try {
            return Collections.singletonList(new MCDBAddress(ip, port));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static List<MCDBAddress> convert(DynamicObjectCollection urls) {
        List<MCDBAddress> addresses = new ArrayList<>(urls.size());
        for (DynamicObject url : urls) {
            try {
                String ips = url.getString("ips");
                int ports = url.getInt("ports");

                addresses.add(new MCDBAddress(ips, ports));
            } catch (Exception e) {
                // One bad row aborts the whole conversion with an unchecked exception.
                throw new RuntimeException(e);
            }
        }

        return addresses;
    }

    public static MCDBAddress getWriteable(List<MCDBAddress> addresses) {
        // A single address is returned whatever its flag; otherwise the first flagged one wins,
        // and an empty list or a list with no flagged entry throws.
        if (addresses.size() == 1) {
            return addresses.get(0);
        }

        for (MCDBAddress address : addresses) {
            if (address.isWriteable()) {
                return address;
            }
        }

        throw new RuntimeException("No address can be provided.");
    }
}
