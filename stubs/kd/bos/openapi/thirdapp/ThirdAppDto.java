/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.openapi.thirdapp;

import java.sql.Timestamp;

/** A third-party app of the open platform, as its service takes and returns it. */
public class ThirdAppDto {
    private Long id;
    private String number;
    private String name;
    private String status;
    private boolean enable;
    private boolean allowallapi;
    private boolean allowip;
    private Timestamp createTime;
    private Long creator;
    private Timestamp modifytime;
    private Long modifier;
    private String isold;
    private String accessToken;
    private int sense;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setAllowallapi(boolean allowallapi) {
        this.allowallapi = allowallapi;
    }

    public void setAllowip(boolean allowip) {
        this.allowip = allowip;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public void setModifytime(Timestamp modifytime) {
        this.modifytime = modifytime;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public void setIsold(String isold) {
        this.isold = isold;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSense(int sense) {
        this.sense = sense;
    }
}
