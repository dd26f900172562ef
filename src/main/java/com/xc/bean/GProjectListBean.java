package com.xc.bean;

/**
 * One project of the user's group, as the group API lists it.
 */
public class GProjectListBean extends ProjectListBean {
}
