package com.tencent.mbox.cp;

/**
 * Stand-in for the challenged opponent's data of the phone's social-game library (MBox), which is
 * not available.
 */
public class OppUserInfo {
    public String uid;
    public String nickName;
    public int score;
}
