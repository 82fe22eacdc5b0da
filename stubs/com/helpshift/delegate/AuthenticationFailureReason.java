// Stand-in for the Helpshift SDK's AuthenticationFailureReason.
package com.helpshift.delegate;

public enum AuthenticationFailureReason {
	TOKEN_MISSING, TOKEN_INVALID
}
