/*
 * A plain mutable holder with no checks: every field starts null and is set one at a time before
 * MCAduitLog.saveProcessor copies each into one mc_audit_log record. Most fields keep the name of
 * their record field, but modifycontent is saved as content, modifycontentTag as contenttag and
 * userid as operator. Nothing here checks that a field was set, so a field left unset is saved as
 * null.
 */
package kd.bos.mc.mode;

import java.util.Date;

/** One audit log entry of mc_audit_log: who changed which object of which entity, how and when. */
public class AuditLogInfo {
    /**
     * Saved as the record's operator field.
     */
    private String userid;
    /**
     * Saved as opdate.
     */
    private Date opdate;
    private String bizobjnumber;
    private String bizobjname;
    /**
     * The changed object's id, held as text here.
     */
    private String modifybillid;
    private String modifybillno;
    /**
     * Saved as the record's content field; MCAduitLog writes content of this kind as JSON of the
     * monitored field values.
     */
    private String modifycontent;
    /**
     * Saved under contenttag, a record field spelled differently from this name.
     */
    private String modifycontentTag;
    /**
     * Saved as a single text value in modifyfields.
     */
    private String modifyfields;
    private String opdesc;
    /**
     * Saved as opname; MCAduitLog.delOp writes delete here for deletions.
     */
    private String opname;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }

    public String getBizobjnumber() {
        return bizobjnumber;
    }

    public void setBizobjnumber(String bizobjnumber) {
        this.bizobjnumber = bizobjnumber;
    }

    public String getBizobjname() {
        return bizobjname;
    }

    public void setBizobjname(String bizobjname) {
        this.bizobjname = bizobjname;
    }

    public String getModifybillid() {
        return modifybillid;
    }

    public void setModifybillid(String modifybillid) {
        this.modifybillid = modifybillid;
    }

    public String getModifybillno() {
        return modifybillno;
    }

    public void setModifybillno(String modifybillno) {
        this.modifybillno = modifybillno;
    }

    public String getModifycontent() {
        return modifycontent;
    }

    public void setModifycontent(String modifycontent) {
        this.modifycontent = modifycontent;
    }

    public String getModifycontentTag() {
        return modifycontentTag;
    }

    public void setModifycontentTag(String modifycontentTag) {
        this.modifycontentTag = modifycontentTag;
    }

    public String getModifyfields() {
        return modifyfields;
    }

    public void setModifyfields(String modifyfields) {
        this.modifyfields = modifyfields;
    }

    public String getOpdesc() {
        return opdesc;
    }

    public void setOpdesc(String opdesc) {
        this.opdesc = opdesc;
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }
}
