package com.xc.bean;

/**
 * One project of the user, as the server's project list gives it.
 */
public class ProjectListBean {
    public String id;
    public String name;
    public String addtime;

    public String getName() {
        return name;
    }

    public String getAddtime() {
        return addtime;
    }
}
