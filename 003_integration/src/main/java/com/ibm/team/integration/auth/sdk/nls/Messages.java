package com.ibm.team.integration.auth.sdk.nls;

import com.ibm.team.integration.serviceability.common.localization.MessageBundle;

/**
 * The messages of this package's bundle, read from messages.properties beside this class.
 */
public final class Messages {

	public static final MessageBundle bundle = new MessageBundle("com.ibm.team.integration.auth.sdk.nls.messages", Messages.class);

	private Messages() {
	}
}
