package com.tencent.mbox.cp;

/**
 * Stand-in for the reply listener of the phone's social-game library (MBox), which is not
 * available. The client calls notify with an event code and the reply.
 */
public interface InfoListener {
    void notify(int evt, ResponseInfo res);
}
