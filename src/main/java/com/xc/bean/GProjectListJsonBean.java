/*
 * Holds the data array of a group project list reply, one GProjectListBean per project.
 */
package com.xc.bean;

import java.util.List;

public class GProjectListJsonBean {
    public List<GProjectListBean> data;
}
