/*
 * Holds the data array of a phone list reply as GPhoneBean rows, one per number.
 */
package com.xc.bean;

import java.util.List;

public class GPhoneJsonBean {
    public List<GPhoneBean> data;
}
