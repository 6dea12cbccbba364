/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dc.api.model;

public class Account {
    private String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
