/*
 * Carries one tenant's settings between the services and storage: identity, cluster, domain,
 * languages, licence counts, dates and flags. Nearly every member is a plain field accessor. Two
 * getters derive their values instead of storing them. getModifyDate gives the current time on
 * each call, and getLanguageID picks out the id of the default language from the language list.
 */
package kd.bos.mc.mode;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.license.LicenseSource;

/**
 * A tenant (mc_tenants) as the services read and write it.
 */
public class Tenant {
    private long id;
    private String billNo;
    /**
     * Kept as the raw cluster object. ServiceForbiddenInfo.transform reads its "id" property from
     * here.
     */
    private DynamicObject cluster;
    private String name;
    private String domainName;
    /**
     * May be null. getLanguageID handles both a null list and an empty one by returning null.
     */
    private List<Language> language;
    private String prodnstCode;
    private String signature;
    private long timeZone;
    private int licenseNum;
    private int datacenterNum;
    private Date createDate;
    private Date expireDate;
    /**
     * Like the other primitive flags, this is false until it is set.
     */
    private boolean isSynchronized;
    private boolean joinImprovement;
    private boolean newLicense;
    private LicenseSource licenseSource;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public DynamicObject getCluster() {
        return cluster;
    }

    public void setCluster(DynamicObject cluster) {
        this.cluster = cluster;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public List<Language> getLanguage() {
        return language;
    }

    public void setLanguage(List<Language> language) {
        this.language = language;
    }

    public String getProdnstCode() {
        return prodnstCode;
    }

    public void setProdnstCode(String prodnstCode) {
        this.prodnstCode = prodnstCode;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(long timeZone) {
        this.timeZone = timeZone;
    }

    public int getLicenseNum() {
        return licenseNum;
    }

    public void setLicenseNum(int licenseNum) {
        this.licenseNum = licenseNum;
    }

    public int getDatacenterNum() {
        return datacenterNum;
    }

    public void setDatacenterNum(int datacenterNum) {
        this.datacenterNum = datacenterNum;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public boolean isJoinImprovement() {
        return joinImprovement;
    }

    public void setJoinImprovement(boolean joinImprovement) {
        this.joinImprovement = joinImprovement;
    }

    public boolean isNewLicense() {
        return newLicense;
    }

    public void setNewLicense(boolean newLicense) {
        this.newLicense = newLicense;
    }

    public LicenseSource getLicenseSource() {
        return licenseSource;
    }

    public void setLicenseSource(LicenseSource licenseSource) {
        this.licenseSource = licenseSource;
    }

    /** Written as the modify time on every save: the time of the save. */
    public Date getModifyDate() {
        // Nothing is stored, so every call builds a new Date and two calls can differ.
        return new Date();
    }

    /** The id of the default language, null when the tenant has none. */
    public Long getLanguageID() {
        // A null list, an empty list or a list with no default entry all reach the null return.
        if (language != null) {
            for (Language lang : language) {
                // The first entry flagged default wins. For example, with [zh not default, en
                // default, fr default], en's id is returned.
                if (lang.isDefault()) {
                    return lang.getId();
                }
            }
        }
        return null;
    }
}
