package kd.bos.mc.mode;

/**
 * A company opened on the cloud work platform: its enterprise id and key file.
 */
public class YzjCompany {
    private String eid;
    private String keyFile;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }
}
