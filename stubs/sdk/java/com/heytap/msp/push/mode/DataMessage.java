/*
 * Stand-in for the HeyTap push SDK (served by no registry): a data message that the push service
 * delivers.
 */
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String content;

    public DataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
