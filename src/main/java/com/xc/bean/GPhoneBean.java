package com.xc.bean;

/**
 * One phone row of a project. phone_status: 0 pending, 1 called, 2 dialed but not marked,
 * 3 invalid, 4 empty number, 5 switched off, 6 not existing, 7 intent.
 */
public class GPhoneBean {
    public String id;
    public String phone;
    public String phone_status;
    public String nick_name;
    public String info;
    public String add_time;
    public String update_time;

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhone_status() {
        return phone_status;
    }

    public void setPhone_status(String phone_status) {
        this.phone_status = phone_status;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getInfo() {
        return info;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getUpdate_time() {
        return update_time;
    }
}
