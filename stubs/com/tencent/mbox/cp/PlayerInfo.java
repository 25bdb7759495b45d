package com.tencent.mbox.cp;

/**
 * Stand-in for a player list entry of the phone's social-game library (MBox), which is not
 * available.
 */
public class PlayerInfo {
    public String uid;
    public String nickName;
    public int score;
}
