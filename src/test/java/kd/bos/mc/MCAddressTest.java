/*
 * Tests how textual addresses are parsed, listed, checked and probed, how database addresses are
 * built from connection entities, and how each database kind maps names, numbers, drivers and JDBC
 * URLs. The assertions fix the contract: separators, sorting and duplicates in lists, the exact
 * messages of refused input, and the URL shape per kind and node count. Several tests open real
 * loopback sockets, so they need local TCP. setDbSchema changes an enum constant, so that value is
 * shared by every later call in the same JVM.
 */
package kd.bos.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.Test;

/** Addresses (MCAddress, MCDBAddress) and database kinds (MCDBType). */
public class MCAddressTest {

    @Test
    public void addressesParseConvertAndReachSockets() throws Exception {
        // Surrounding spaces are trimmed, and convert(true) keeps the protocol that was given.
        MCAddress a = new MCAddress(" https://127.0.0.1:8443 ");
        assertEquals("https", a.getProtocol());
        assertEquals("https://127.0.0.1:8443", a.convert(true));
        assertEquals("http://localhost:80", new MCAddress("localhost:80").convert(true));
        // A bracketed IPv6 host keeps its brackets in getHost, and the port after the closing
        // bracket is still read.
        MCAddress v6 = new MCAddress("[fe80::1]:18080");
        assertEquals("[fe80::1]", v6.getHost());
        assertEquals(18080, v6.getPort());

        // Both ';' and ',' separate entries, and convert keeps the duplicate (3 entries). toString
        // sorts and drops it, giving two entries in ascending order.
        List<MCAddress> list = MCAddress.convert("127.0.0.2:2;127.0.0.1:1,127.0.0.1:1");
        assertEquals(3, list.size());
        assertEquals("127.0.0.1:1,127.0.0.2:2", MCAddress.toString(list));
        // An empty string gives an empty list rather than an error; only null is refused (see
        // assertRefused).
        assertTrue(MCAddress.convert("").isEmpty());

        // Port 0 asks the OS for a free port, and the loopback bind keeps the probe local; the
        // backlog of 50 lets the probes connect while nothing accepts.
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            MCAddress up = new MCAddress("127.0.0.1:" + open.getLocalPort());
            int closedPort;
            // This socket is bound and closed at once, so its port has just been free and nothing
            // should listen there when down is probed.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = s.getLocalPort();
            }
            MCAddress down = new MCAddress("127.0.0.1:" + closedPort);
            assertTrue(up.isValidSocket());
            up.checkValidSocket();
            v6.checkValidSocket(); // bracketed IPv6 is not tried
            assertFalse(down.isValidSocket());
            // A list counts as valid only when every member answers; the list form of
            // checkValidSocket throws ConnectException for the refused member.
            assertFalse(MCAddress.isValidSocket(Arrays.asList(up, down)));
            try {
                MCAddress.checkValidSocket(Arrays.asList(up, down));
                fail();
            } catch (ConnectException expected) {
                // refused
            }
        }
    }

    @Test
    public void badHostOrPortIsReported() {
        // isValidHost resolves the name; ".invalid" is a reserved top-level domain, so that lookup
        // fails.
        assertTrue(MCAddress.isValidHost("127.0.0.1") && MCAddress.isValidHost("[::1]"));
        assertFalse(MCAddress.isValidHost("no-such-host.invalid"));
        // Ports are valid from 1 to 65535, in both the String and int forms; non-numeric or empty
        // text gives false instead of throwing.
        assertTrue(MCAddress.isValidPort("65535") && MCAddress.isValidPort(1));
        assertFalse(MCAddress.isValidPort("0") || MCAddress.isValidPort("65536") || MCAddress.isValidPort("-1")
                || MCAddress.isValidPort("x") || MCAddress.isValidPort(""));
        assertRefused("", "Got empty address.");
        assertRefused("http://127.0.0.1", "Invalid address: 127.0.0.1");
        assertRefused("no-such-host.invalid:80", "Invalid host: no-such-host.invalid");
        assertRefused("127.0.0.1:70000", "Invalid port: 70000");
        assertRefused("127.0.0.1:5432;127.0.0.1:0", "Invalid port: 0");
    }

    /**
     * The message comes from whichever call throws first. The empty case passes null to convert
     * because convert("") returns an empty list, while convert(null) must throw. Only
     * UnknownHostException is caught, so the AssertionError from fail is not swallowed.
     */
    private static void assertRefused(String url, String message) {
        try {
            MCAddress.convert(url.isEmpty() ? null : url);
            new MCAddress(url);
            fail(url);
        } catch (UnknownHostException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void dbAddressesFromConnectionAndWriteableNode() throws Exception {
        DynamicObject conn = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        // The ip field may hold a whole comma list with ports, and toString sorts it.
        conn.set("ip", "127.0.0.2:5433,127.0.0.1:5432");
        assertEquals("127.0.0.1:5432,127.0.0.2:5433", MCDBAddress.toString(conn));
        // With a bare ip, the port comes from the separate port field.
        conn.set("ip", "127.0.0.1");
        conn.set("port", "5432");
        assertEquals(Collections.singletonList(new MCDBAddress("127.0.0.1", 5432)), MCDBAddress.convert(conn));

        // In cluster mode, the entry rows (ips/ports) supply the addresses and replace the ip
        // field.
        conn.set("iscluster", true);
        DynamicObject node = conn.getDynamicObjectCollection("entryentity").addNew();
        node.set("ips", "127.0.0.3");
        node.set("ports", 6432);
        assertEquals("127.0.0.3:6432", MCDBAddress.toString(conn));
        // Port 0 in a node makes convert throw a RuntimeException that wraps the
        // UnknownHostException.
        node.set("ports", 0);
        try {
            MCDBAddress.convert(conn);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof UnknownHostException);
        }

        // An MCDBAddress made from an MCAddress carries no protocol.
        MCDBAddress one = new MCDBAddress(new MCAddress("http://127.0.0.1:1"));
        MCDBAddress two = new MCDBAddress("127.0.0.1", 2);
        assertNull(one.getProtocol());
        // A single address is returned even though it is not flagged. With several, one must be
        // marked writeable, or "No address can be provided." is thrown.
        assertEquals(one, MCDBAddress.getWriteable(Collections.singletonList(one)));
        try {
            MCDBAddress.getWriteable(Arrays.asList(one, two));
            fail();
        } catch (RuntimeException e) {
            assertEquals("No address can be provided.", e.getMessage());
        }
        two.setWriteable(true);
        assertEquals(two, MCDBAddress.getWriteable(Arrays.asList(one, two)));
    }

    @Test
    public void dbTypesLookupsDriversAndUrls() throws Exception {
        // An unknown name or number falls back to MYSQL. When the name is non-empty it wins over
        // the number ("oracle" with 1 gives ORACLE, although 1 alone gives POSTGRES); an empty
        // name leaves the choice to the number.
        assertEquals(MCDBType.POSTGRES, MCDBType.getByDbName("PostgreSQL"));
        assertEquals(MCDBType.MYSQL, MCDBType.getByDbName("nosuchdb"));
        assertEquals(MCDBType.POSTGRES, MCDBType.getByDbType(1));
        assertEquals(MCDBType.MYSQL, MCDBType.getByDbType(99));
        assertEquals(MCDBType.POSTGRES_SHARED, MCDBType.getByDbType("", 8));
        assertEquals(MCDBType.ORACLE, MCDBType.getByDbType("oracle", 1));
        assertEquals("PostgreSQL", MCDBType.getDbType(MCDBType.POSTGRES).item2);
        assertEquals("XDB", MCDBType.getDbType(MCDBType.XDB).item2);
        assertEquals(54322, MCDBType.KINGBASE.getDbPort());
        assertEquals("org.postgresql.Driver", MCDBType.POSTGRES.getDriver());
        assertEquals("com.mysql.cj.jdbc.Driver", MCDBType.TIDB.getDriver());

        List<MCDBAddress> two = Arrays.asList(new MCDBAddress("127.0.0.2", 5433), new MCDBAddress("127.0.0.1", 5432));
        List<MCDBAddress> one = Collections.singletonList(two.get(1));
        // An empty database name becomes "postgres" for POSTGRES; for MYSQL a null name leaves
        // only the trailing slash.
        assertEquals("jdbc:postgresql://127.0.0.1:5432,127.0.0.2:5433/postgres", MCDBType.POSTGRES.getURL(two, ""));
        assertEquals("jdbc:postgresql://127.0.0.1:5432/mc", MCDBType.POSTGRES.getURL(one, "mc"));
        assertEquals("jdbc:mysql://127.0.0.1:5432/", MCDBType.MYSQL.getURL(one, null));
        // DM with several nodes uses the named "dmrw" group form with read/write separation off;
        // with one node and an empty name it is a plain host and port.
        assertEquals("jdbc:dm://dmrw?dmrw=(127.0.0.1:5432,127.0.0.2:5433)&rwSeparate=0&rwPercent=0&login_mode=1",
                MCDBType.DM.getURL(two, "s"));
        assertEquals("jdbc:dm://127.0.0.1:5432", MCDBType.DM.getURL(one, ""));
        assertEquals("jdbc:tdsql-mysql:loadbalance://127.0.0.1:5432,127.0.0.2:5433/i", MCDBType.TDSQL.getURL(two, "i"));
        // Oracle takes the service name from the schema set here and ignores the database
        // argument. The setting stays on the enum constant afterwards.
        MCDBType.ORACLE.setDbSchema("orclsvc");
        assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=127.0.0.1)(PORT=5432))"
                + "(CONNECT_DATA=(SERVICE_NAME=orclsvc)))", MCDBType.ORACLE.getURL(one, "ignored"));
        assertTrue(MCDBType.ORACLE.getURL(two, "").contains("(HOST=127.0.0.2)(PORT=5433))(ADDRESS=(PROTOCOL=TCP)(HOST=127.0.0.1)"));
        assertEquals("com.alipay.oceanbase.jdbc.Driver", MCDBType.OCEAN_BASE_MYSQL.getDriver());
        assertEquals("jdbc:oceanbase://127.0.0.1:5432/i", MCDBType.OCEAN_BASE_MYSQL.getURL(one, "i"));
        assertEquals(4000, MCDBType.TIDB.getDbPort());
    }

    @Test
    public void dbTypeRules() throws Exception {
        // These flags are fixed per kind, so a new kind must decide each of them; YASHANDB is the
        // one shown that cannot check for a writeable node.
        assertTrue(MCDBType.POSTGRES.isSupportedCreate() && MCDBType.POSTGRES.isSupportedCluster()
                && MCDBType.POSTGRES.isSupportedCheckProcedures() && MCDBType.POSTGRES.mustInputInstance());
        assertTrue(MCDBType.MYSQL.isSupportedCreate() && MCDBType.MYSQL.isSupportedCheckProcedures());
        assertFalse(MCDBType.MYSQL.isSupportedCluster() || MCDBType.MYSQL.mustInputInstance()
                || MCDBType.ORACLE.isSupportedCreate() || MCDBType.POSTGRES.isUnSupportedCheckWriteable());
        assertTrue(MCDBType.YASHANDB.isUnSupportedCheckWriteable());

        // Query parameters are accepted for POSTGRES, while MYSQL rejects a "?" parameter with its
        // own message.
        MCDBType.POSTGRES.checkInvalidUrl("jdbc:postgresql://127.0.0.1:5432/a?ssl=false");
        assertInvalid("jdbc:mysql://127.0.0.1:3306/a?x=1", "连接串存在参数注入风险");
        // The forbidden MySQL driver parameter is matched regardless of case, and the message
        // names it in its canonical spelling.
        assertInvalid("jdbc:mysql://127.0.0.1:3306/a&ALLOWLOADLOCALINFILE=true",
                "存在不可用的MySQL驱动参数：allowLoadLocalInFile");
    }

    @Test
    public void dbTypeUrlsOfSchemaAndNodeDependentKinds() throws Exception {
        List<MCDBAddress> two = Arrays.asList(new MCDBAddress("127.0.0.2", 5433), new MCDBAddress("127.0.0.1", 5432));
        List<MCDBAddress> one = Collections.singletonList(two.get(1));
        // POSTGRES_SHARED uses the schema as the database name and always adds
        // currentSchema=public, even when the database argument is null.
        MCDBType.POSTGRES_SHARED.setDbSchema("mc");
        assertEquals("jdbc:postgresql://127.0.0.1:5432/mc?currentSchema=public", MCDBType.POSTGRES_SHARED.getURL(one, null));
        // DM with one node and a schema puts the schema in the query string and adds the Oracle
        // compatibility mode.
        assertEquals("jdbc:dm://127.0.0.1:5432?schema=s&compatibleMode=oracle", MCDBType.DM.getURL(one, "s"));
        assertEquals("jdbc:tdsql-mysql://127.0.0.1:5432/i", MCDBType.TDSQL.getURL(one, "i"));
        // YASHANDB with several nodes switches to the primary form with the fixed database
        // "yashan" and ignores the argument; with one node it uses the argument.
        assertEquals("jdbc:yasdb:primary://127.0.0.1:5432,127.0.0.2:5433/yashan?poolTimeout=180", MCDBType.YASHANDB.getURL(two, "y"));
        assertEquals("jdbc:yasdb://127.0.0.1:5432/y", MCDBType.YASHANDB.getURL(one, "y"));
        assertEquals("jdbc:sqlserver://127.0.0.1:5432;DatabaseName=i", MCDBType.SQL_SERVER.getURL(one, "i"));
        // The system property replaces the whole Oracle descriptor, whatever the nodes are. It is
        // cleared in finally so later tests build their own descriptor.
        System.setProperty("jdbc_oracle_description", "(DESCRIPTION=x)");
        try {
            assertEquals("jdbc:oracle:thin:@(DESCRIPTION=x)", MCDBType.ORACLE.getURL(two, "i"));
        } finally {
            System.clearProperty("jdbc_oracle_description");
        }
        // This line fails unless the KINGBASE driver class is on the test classpath.
        Class.forName(MCDBType.KINGBASE.getDriver());
        assertFalse(MCDBType.ORACLE.isSupportedCheckProcedures());
        MCDBType.MYSQL.checkInvalidUrl("jdbc:mysql://127.0.0.1:3306/a");
        try {
            // A null kind is not mapped to the MYSQL default but throws "not support dbType".
            MCDBType.getDbType(null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("not support dbType", e.getMessage());
        }
    }

    /**
     * Any Exception counts as a rejection, and its message must match. fail throws an
     * AssertionError, which is not an Exception, so a URL that is wrongly accepted still fails the
     * test.
     */
    private static void assertInvalid(String url, String message) {
        try {
            MCDBType.MYSQL.checkInvalidUrl(url);
            fail(url);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
