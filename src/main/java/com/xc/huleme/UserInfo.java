/*
 * Holds one user's session state in an Application subclass: identity, token, level, project, call
 * settings and running call counters. Fields are public, so callers may read and write them
 * directly or through the accessors. getCallType and getHeduohaoNumber replace a missing value
 * with a default and write it back into the field, so later direct reads see the default too.
 * callCount and callSecondCount only accumulate through CallCountAddOne and CallSecondCountAdd
 * unless set outright, and getCallSecondCountToString formats the second total for display.
 */
package com.xc.huleme;

import android.app.Application;

public class UserInfo extends Application {
	
    public String id;
    public String username;
    public String nickname;
    public String password;
    public String projectId;
    public String projectName;
    public String group_id;
    public String callType;
    
    /**
     * Starts as "" rather than null for the no-arg constructor; the full constructor overwrites it
     * with its argument, which may be null.
     */
    public String tmpString = "";
    /**
     * Grows by one per CallCountAddOne call and can be replaced outright by setCallCount.
     */
    public int    callCount = 0;
    /**
     * Total call time in seconds, summed by CallSecondCountAdd and formatted by
     * getCallSecondCountToString.
     */
    public int    callSecondCount = 0;
    public String userToken;
    public int userLevel;
    public String sendSmsString;
    
    /**
     * Only ever assigned by setCallTimeSlot, so it holds either the parsed number or the fallback
     * 20.
     */
    public int callTimeSlot;

    public boolean local_to_yun;
    
    public String heduohaoNumber;
     
    public boolean dual_sim;
    
    public boolean show_band_phone;
    
    public String yun_phone;//绑定的手机号
    
    public String location_city;//城市选择
    /**
     * callTimeSlot, local_to_yun, dual_sim, show_band_phone, heduohaoNumber, yun_phone and
     * location_city are not parameters and keep their Java defaults (0, false, null).
     */
    public UserInfo(String id, String username, String nickname,
			String password, String projectId, int callCount,
			String group_id, String callType, String tmpString,
			String userToken, int userLevel, String sendSmsString,
			int callSecondCount) {
		super();
		this.id = id;
		this.username = username;
		this.nickname = nickname;
		this.password = password;
		this.projectId = projectId;
		this.callCount = callCount;
		this.callSecondCount = callSecondCount;
		this.group_id = group_id;
		this.callType = callType;
		this.tmpString = tmpString;
		this.userToken = userToken;
		this.userLevel = userLevel;
		this.sendSmsString = sendSmsString;
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
    

    /**
     * Leaves every field at its initializer: tmpString "", counters 0, the other objects null,
     * booleans false and callTimeSlot 0.
     */
    public UserInfo(){
    }


	public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getUserName() {
        return username;
    }

    public void setUserName(String userName) {
        this.username = userName;
    }

    public String getNickName() {
        return nickname;
    }

    public void setNickName(String nickName) {
        this.nickname = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
    
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }
    
    public String getCallType() {
    	// callType must be non-null here or length() throws NullPointerException; a value shorter
    	// than two characters, such as "" or "A", is replaced in the field itself.
    	if(this.callType.length() <2){
    		this.callType="双卡";//default when no content is set
    	}
        return this.callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }
    
    public String getTmpString() {
        return this.tmpString;
    }

    public void setTmpString(String tmpString) {
        this.tmpString = tmpString;
    }

    public int getCallCount() {
        return this.callCount;
    }

    public void setCallCount(int count) {
        this.callCount = count;
    }
    
    /**
     * No upper bound is checked; the count just keeps rising.
     */
    public void CallCountAddOne() {
        this.callCount +=1;
    }
    
    public int getCallSecondCount() {
        return this.callSecondCount;
    }
    
    /**
     * Hours are not wrapped into days: 3725 seconds gives 1小时2分5秒.
     */
    public String getCallSecondCountToString() {//get the call time , changed into hour,min,sec format. 
    	int hour = this.callSecondCount / 3600;
    	// Taking the remainder by 3600 first strips whole hours, so for a non-negative total min
    	// stays in 0 to 59, as sec does through % 60.
    	int min = (this.callSecondCount % 3600) / 60;
    	int sec = this.callSecondCount % 60;
    	
    	return Integer.toString(hour) + "小时" + Integer.toString(min) + "分" +Integer.toString(sec) + "秒";
    }

    /**
     * The argument is added as given, so a negative count lowers the total.
     */
    public void CallSecondCountAdd(int count) {
        this.callSecondCount+=count;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }
    
    public String getSendSms() {
        return sendSmsString;
    }

    public void setSendSms(String sendSmsString) {
        this.sendSmsString = sendSmsString;
    }

    public int getCallTimeSlot() {
        return this.callTimeSlot;
    }

    public void setCallTimeSlot(String callTimeSlotString) {
    	int defaultCallTimeSlot = 20;//apply the default one when it fails to change it. 
    	int timeslot = 0;
    	// Integer.parseInt throws NumberFormatException for null, "", "abc", "3.5" or " 30" with a
    	// space, and each of these stores 20; "-5" parses and is stored as -5.
    	try{
    		timeslot = Integer.parseInt(callTimeSlotString);
    	}catch (NumberFormatException e){
    		timeslot = defaultCallTimeSlot;   		
    	}    	
        this.callTimeSlot = timeslot;
    }
    
    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean getLocalToYun() {
        return this.local_to_yun;
    }
    
    /**
     * Passing null throws NullPointerException when it is unboxed into the primitive field; the
     * same holds for setDualSim and setShowBandPhone.
     */
    public void setLocalToYun(Boolean local_to_yun) {
        this.local_to_yun = local_to_yun;
    }
    
    public String getHeduohaoNumber() {
        // The default "1" is stored, not just returned, so a later setHeduohaoNumber(null) makes
        // the next get write "1" again.
        if(heduohaoNumber == null) {
        	heduohaoNumber = "1";
        }
        return this.heduohaoNumber;
    }
    
    public void setHeduohaoNumber(String heduohaoNumber) {
        this.heduohaoNumber = heduohaoNumber;
    }
    
    public Boolean getDualSim() {
        return this.dual_sim;
    }
    
    public void setDualSim(Boolean dual_sim) {
        this.dual_sim = dual_sim;
    }
    
    public Boolean getShowBandPhone() {
        return this.show_band_phone;
    }
    
    public void setShowBandPhone(Boolean show_band_phone) {
        this.show_band_phone = show_band_phone;
    }
    
    public String getYunPhone() {
        return this.yun_phone;
    }
    
    public void setYunPhone(String yun_phone) {
        this.yun_phone = yun_phone;
    }
    
    public String getLocationCity() {
        return this.location_city;
    }
    
    public void setLocationCity(String location_city) {
        this.location_city = location_city;
    }
    
}
