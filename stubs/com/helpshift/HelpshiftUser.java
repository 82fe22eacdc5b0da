// Stand-in for the Helpshift SDK's HelpshiftUser: a plain type.
package com.helpshift;

public class HelpshiftUser {
}
