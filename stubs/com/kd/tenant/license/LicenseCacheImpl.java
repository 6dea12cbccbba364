/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * A licence cache as the licence server sends it (encrypted). This stand-in holds no key: it cannot
 * decrypt a cache and says so, so no licence is ever read from one.
 */
public class LicenseCacheImpl {

    private final String data;

    public LicenseCacheImpl(String data) {
        this.data = data;
    }

    public List<JSONObject> getDecryptedData() {
        throw new IllegalStateException("Licence cache cannot be decrypted: this stand-in holds no licence key ("
                + (data == null ? 0 : data.length()) + " characters received).");
    }
}
