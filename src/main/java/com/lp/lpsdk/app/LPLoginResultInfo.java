/*
 * Holds a login answer; LPSDK has fastjson fill passport, siteCode, time and ck through these
 * setters. toString gives account, site and time but leaves out ck, which the tests check as the
 * MD5 of siteCode, time, a key and passport joined.
 */
package com.lp.lpsdk.app;

//登录结果, 由平台应答的 JSON 填充
public class LPLoginResultInfo {

    private String passport;
    private String siteCode;
    private String time;
    private String ck;

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCk() {
        return ck;
    }

    public void setCk(String ck) {
        this.ck = ck;
    }

    @Override
    public String toString() {
        return "登录成功 帐号: " + passport + ", 站点: " + siteCode + ", 时间: " + time;
    }
}
