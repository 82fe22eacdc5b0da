// Stand-in for Play services' Api: a marker naming one service; see README.
package com.google.android.gms.common.api;

public final class Api<O> {
}
