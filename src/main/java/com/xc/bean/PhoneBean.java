package com.xc.bean;

/**
 * A phone row of the user's own project list, which also names the user it belongs to.
 */
public class PhoneBean extends GPhoneBean {
    public String user_id;

    public String getUser_id() {
        return user_id;
    }
}
