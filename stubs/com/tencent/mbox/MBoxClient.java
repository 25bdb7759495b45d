package com.tencent.mbox;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

/**
 * Stand-in for the client of the phone's social-game library (MBox: QQ sign-in, score ranking,
 * forum), which is not available. There is no network, no sign-in and no forum screen. Uploaded
 * scores are kept in the record store "mboxscores" as "score|nick" records, and the ranking and
 * player lists are built from them. Every reply reaches the listener inside the call that asks
 * for it.
 */
public class MBoxClient {
    /** The nickname the kept scores carry. Without sign-in the player has no name of their own. */
    private static final String NICK = "本机玩家";
    private static final String STORE = "mboxscores";

    private InfoListener listener;
    private PlayerInfo[] players = new PlayerInfo[0];
    private OppUserInfo opponent = null;

    /**
     * Only the listener is kept. The stand-in shows no screen of its own, so the game's canvas
     * stays current.
     */
    public MBoxClient(MIDlet midlet, String appId, Canvas canvas, InfoListener listener, int width,
            int height, int softLeftKey, int softRightKey, int a, int b, String c) {
        this.listener = listener;
    }

    /** The forum is not there: nothing is shown, and isInForum is false when this returns. */
    public void startMBox(int mode, int pageType) {
    }

    public boolean isInForum() {
        return false;
    }

    /** There is no sign-in service. */
    public boolean isLogin() {
        return false;
    }

    /** Keeps the score and answers with event 12 before returning. */
    public void uploadUserData(int score, String s1, int i1, int type, String s2, String s3, String s4) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            byte[] rec = (score + "|" + NICK).getBytes("UTF-8");
            rs.addRecord(rec, 0, rec.length);
            rs.closeRecordStore();
            listener.notify(12, new ResponseInfo(0, "积分上传成功：" + score));
        } catch (Exception e) {
            listener.notify(12, new ResponseInfo(1, e.toString()));
        }
    }

    /** Answers with event 10: the kept scores, best first, as "score|nick|#|score|nick" ("" if none). */
    public void requestData(int type) {
        PlayerInfo[] all = keptScores();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < all.length; i++) {
            if (i > 0) {
                sb.append("|#|");
            }
            sb.append(all[i].score).append('|').append(all[i].nickName);
        }
        listener.notify(10, new ResponseInfo(0, sb.toString()));
    }

    /** Lists up to count kept scores from start, best first, and answers with event 9. */
    public void requestPlayerInfo(int type, int count, int start) {
        PlayerInfo[] all = keptScores();
        players = new PlayerInfo[Math.max(0, Math.min(count, all.length - start))];
        for (int i = 0; i < players.length; i++) {
            players[i] = all[start + i];
        }
        listener.notify(9, new ResponseInfo(0, ""));
    }

    /** The list made by the last requestPlayerInfo. */
    public PlayerInfo[] getPlayersInfo() {
        return players;
    }

    /** Takes the given player as the opponent and answers with event 4. */
    public void joinChallenge(String uid, String s, int score) {
        opponent = new OppUserInfo();
        opponent.uid = uid;
        opponent.score = score;
        opponent.nickName = "";
        for (int i = 0; i < players.length; i++) {
            if (players[i].uid.equals(uid)) {
                opponent.nickName = players[i].nickName;
            }
        }
        listener.notify(4, new ResponseInfo(0, "挑战已接受"));
    }

    /** The own player: the best kept score, 0 if none. */
    public UserInfo getUserInfo() {
        PlayerInfo[] all = keptScores();
        UserInfo me = new UserInfo();
        me.nickName = NICK;
        me.score = all.length > 0 ? all[0].score : 0;
        return me;
    }

    /** The opponent of the last joinChallenge, or null. */
    public OppUserInfo getOppUserInfo() {
        return opponent;
    }

    /** Reads the kept scores, best first. The uid of each is its record id. */
    private static PlayerInfo[] keptScores() {
        Vector v = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                String rec = new String(rs.getRecord(id), "UTF-8");
                int bar = rec.indexOf('|');
                PlayerInfo p = new PlayerInfo();
                p.score = Integer.parseInt(rec.substring(0, bar));
                p.nickName = rec.substring(bar + 1);
                p.uid = String.valueOf(id);
                int i = 0;
                while (i < v.size() && ((PlayerInfo) v.elementAt(i)).score >= p.score) {
                    i++;
                }
                v.insertElementAt(p, i);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A store that cannot be read gives the scores read so far.
        }
        PlayerInfo[] all = new PlayerInfo[v.size()];
        v.copyInto(all);
        return all;
    }
}
