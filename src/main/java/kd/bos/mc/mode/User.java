/*
 * A console user as read from an mc_user row; a missing row gives a user with no fields set.
 */
package kd.bos.mc.mode;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.UserEntity;

/**
 * There are no setters, so the fields are fixed once the constructor has run.
 */
public class User {
    private long id;
    private String number;
    private String name;
    private String userName;
    private String phone;
    private String email;
    private boolean admin;
    private boolean guest;
    private Date expireTime;

    public User(DynamicObject object) {
        // With no row, id stays 0, the texts and expireTime stay null, and admin and guest stay
        // false. A missing user therefore never counts as an admin or a guest.
        if (Objects.isNull(object)) {
            return;
        }
        // Each property name comes from a UserEntity constant, so changing a constant there
        // changes which column is read here.
        this.id = object.getLong(UserEntity.ID);
        this.number = object.getString(UserEntity.NUMBER);
        this.name = object.getString(UserEntity.NAME);
        this.userName = object.getString(UserEntity.USERNAME);
        this.phone = object.getString(UserEntity.PHONE);
        this.email = object.getString(UserEntity.EMAIL);
        // The two flags are read independently, and nothing here stops both from being true.
        this.admin = object.getBoolean(UserEntity.IS_ADMIN);
        this.guest = object.getBoolean(UserEntity.IS_GUEST);
        this.expireTime = object.getDate(UserEntity.EXPIRE_TIME);
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isGuest() {
        return guest;
    }

    public Date getExpireTime() {
        return expireTime;
    }
}
