/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dc.mc.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

/**
 * Gives the tenants and accounts of the current environment from the setting
 * {@code mc.env.tenants} (system property or environment variable MC_ENV_TENANTS), written as
 * {@code tenant1=account1,account2;tenant2=account3}.
 */
public class LoginMCServiceZKImpl {
    public static final String SETTING = "mc.env.tenants";

    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        List<TenantInfo> tenants = new ArrayList<>();
        for (String entry : entries()) {
            tenants.add(new TenantInfo(entry.split("=", 2)[0].trim()));
        }
        return tenants;
    }

    public List<Account> getAllAccounts(String tenantId) {
        List<Account> accounts = new ArrayList<>();
        for (String entry : entries()) {
            String[] parts = entry.split("=", 2);
            if (parts[0].trim().equals(tenantId) && parts.length > 1) {
                for (String account : parts[1].split(",")) {
                    if (!account.trim().isEmpty()) {
                        accounts.add(new Account(account.trim()));
                    }
                }
            }
        }
        return accounts;
    }

    private static List<String> entries() {
        String value = System.getProperty(SETTING, System.getenv("MC_ENV_TENANTS"));
        List<String> entries = new ArrayList<>();
        if (value != null) {
            for (String entry : value.split(";")) {
                if (!entry.trim().isEmpty()) {
                    entries.add(entry.trim());
                }
            }
        }
        return entries;
    }
}
