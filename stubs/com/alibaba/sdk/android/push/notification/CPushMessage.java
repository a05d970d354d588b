/*
 * Stand-in for Alibaba's push SDK (com.alibaba.sdk.android.push, not served; its server commands
 * devices): a plain stand-in that lets the app's code run, called members only.
 */
package com.alibaba.sdk.android.push.notification;

/** A silent message. */
public class CPushMessage {
  private final String messageId;
  private final String title;
  private final String content;

  public CPushMessage(String messageId, String title, String content) {
    this.messageId = messageId;
    this.title = title;
    this.content = content;
  }

  public String getMessageId() {
    return messageId;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }
}
