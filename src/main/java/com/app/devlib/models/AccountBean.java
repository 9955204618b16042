/*
 * Public String fields only, with no logic; each stays null until assigned.
 */
package com.app.devlib.models;

/**
 * The signed-in user's profile.
 */
public class AccountBean {
    public String uuid;
    public String userName;
    public String userNickname;
    public String mobile;
    public String avatar;
    public String address;
}
