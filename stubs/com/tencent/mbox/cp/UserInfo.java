package com.tencent.mbox.cp;

/**
 * Stand-in for the own player's data of the phone's social-game library (MBox), which is not
 * available.
 */
public class UserInfo {
    public String nickName;
    public int score;
}
