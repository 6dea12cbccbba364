/*
 * Parses, validates, compares and formats network endpoints written as host:port, with an optional
 * file, http or https prefix. The constructor strips the prefix, takes the last colon-separated
 * piece as the port and checks both parts. The static convert splits a delimited string into
 * several addresses. The static toString turns a list into a sorted, de-duplicated, comma-joined
 * string, and toString and convert(boolean) reuse it for one address. The reachability checks open
 * a short-lived socket per address and skip bracketed IPv6 hosts.
 */
package kd.bos.mc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSocketFactory;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;

public class MCAddress {
    /**
     * Kept as written after parsing, so an IPv6 host keeps its square brackets, and equals
     * compares this text rather than resolved addresses.
     */
    private String host;
    private int port;
    /**
     * Null unless the constructor found a prefix; convert(true) then falls back to http.
     */
    private String protocol;
    private String param;

    // IPv4单机地址分隔符
    public static final String DELIMITER = ":";

    /**
     * Connect timeout in milliseconds used by checkValidSocket.
     */
    private static final int SOCKET_TIMEOUT = 1000;
    private static final Logger LOGGER = LoggerBuilder.getLogger(MCAddress.class);

    public MCAddress(String url) throws UnknownHostException {
        if (StringUtils.isEmpty(url)) {
            throw new UnknownHostException("Got empty address.");
        }

        url = url.trim();

        // The match can occur anywhere in the trimmed text, not only at its start, and any run of
        // slashes or backslashes may follow the colon.
        Pattern protocolPattern = Pattern.compile("(file|http|https):[\\\\/]+");
        Matcher matcher = protocolPattern.matcher(url);
        if (matcher.find()) {
            String info = matcher.group();
            protocol = info.split(":")[0];
            url = url.replace(info, StringUtils.getEmpty());
        }

        String[] components = url.split(DELIMITER);
        int len = components.length;
        if (len < 2) {
            throw new UnknownHostException("Invalid address: " + url);
        }

        // IPv4中不包含":"，直接取端口前的所有内容作为ip地址；带协议解析后，应该只能是地址；因此此直接取path作为ip，兼容解析到参数存在":"的情况
        // IPv6: [fe80::6446:b56b:9e47:a9fd%8]:18080 =》 host = [fe80::6446:b56b:9e47:a9fd%8], port = 18080
        String host = String.join(DELIMITER, Arrays.copyOf(components, len - 1));
        // The host is every piece but the last, rejoined with colons: [fe80::1]:18080 splits into
        // [fe80, empty, 1] and 18080, which rebuilds the host [fe80::1].
        if (!isValidHost(host)) {
            throw new UnknownHostException("Invalid host: " + host);
        }

        String port = components[len - 1];
        if (!isValidPort(port)) {
            throw new UnknownHostException("Invalid port: " + port);
        }

        this.host = host;
        this.port = Integer.parseInt(port);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return convert(false);
    }

    public String convert(boolean withProtocol) {
        String url = toString(Collections.singletonList(this));
        if (withProtocol) {
            String ptl = StringUtils.isEmpty(protocol) ? "http": protocol;
            url = ptl + "://" + url;
        }

        return url;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MCAddress)) {
            return false;
        }

        MCAddress ano = (MCAddress) obj;
        return getHost().equals(ano.getHost()) && getPort() == ano.getPort();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getHost(), getPort());
    }

    /**
     * Turns any failure into false, logging only the exception message.
     */
    public boolean isValidSocket() {
        try {
            checkValidSocket();
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return false;
    }


    public void checkValidSocket() throws IOException {
        // Bracketed IPv6 hosts pass without any connection attempt.
        if(isIpv6(host)){
            return;
        }
        // The socket is created unconnected and only connect is called, with no read or write;
        // try-with-resources closes it whether the connect succeeds or fails.
        try (Socket socket = SSLSocketFactory.getDefault().createSocket()) {
            socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT);
        }
    }

    // IPv6不支持校验
    private static boolean isIpv6(String host) {
        return host.startsWith("[") && host.endsWith("]");
    }

    public static boolean isValidSocket(List<MCAddress> addresses) {
        // Stops at the first unreachable address; an empty list yields true.
        for (MCAddress address : addresses) {
            if (!address.isValidSocket()) {
                return false;
            }
        }

        return true;
    }


    public static void checkValidSocket(List<MCAddress> addresses) throws IOException {
        // Throws at the first failing address, so the later ones are never tried.
        for (MCAddress address : addresses) {
            address.checkValidSocket();
        }
    }

    public static boolean isValidHost(String host) {
        if(isIpv6(host)){
            return true;
        }
        try {
            // getByName accepts literal IPs and also resolves names, so this may perform a DNS
            // lookup; any exception marks the host invalid.
            InetAddress ipv = InetAddress.getByName(host);
            return StringUtils.isNotEmpty(ipv.getHostAddress());
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    public static boolean isValidPort(String port) {
        if (StringUtils.isEmpty(port) || !StringUtils.isNumeric(port)) {
            return false;
        }

        // A number too large for an int gives 0, which is not a valid port.
        return isValidPort(NumberUtils.toInt(port, 0));
    }

    public static boolean isValidPort(int port) {
        // Zero and negative values are rejected; the accepted range is 1 to 65535.
        return port > 0 && port <= 65535;
    }

    public static List<MCAddress> convert(String urls) throws UnknownHostException {
        List<MCAddress> addresses = new ArrayList<>(2);
        if (StringUtils.isEmpty(urls)) {
            return addresses;
        }

        // 分隔符分隔的多个链接地址
        for (String url : urls.split("[;,]")) {
            addresses.add(new MCAddress(url));
        }

        return addresses;
    }

    public static String toString(List<? extends MCAddress> addresses) {
        if (addresses.isEmpty()) {
            return StringUtils.getEmpty();
        }

        // [IPv6分隔符]IPv6:Port
        return addresses.stream()
                .map(a -> a.getHost() + DELIMITER + a.getPort())
                .distinct()
                .sorted()
                .collect(Collectors.joining(","));
    }
}
