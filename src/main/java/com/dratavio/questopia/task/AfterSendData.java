package com.dratavio.questopia.task;

import com.dratavio.questopia.model.Award;

/**
 * Callback for a send: an award on success, or an error code.
 */
public interface AfterSendData {
	public void afterSend(Award award);
	public void sendError(String errorCode);
}
