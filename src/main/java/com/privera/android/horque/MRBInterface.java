/*
 * The Bundle a handler receives is the one NativeBindings.BuildBundle builds: the command name
 * under "what", then arg0..argN.
 */
package com.privera.android.horque;

import android.os.Bundle;

/**
 * A handler of native commands registered with the activity. Returns true when it took the command.
 */
public interface MRBInterface
{
	boolean RespondToMessage(Bundle msg);
}
