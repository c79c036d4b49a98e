/*
 * An empty final class that declares no fields, methods or constructors.
 */
package com.zenbevio.android.deviceinfo;

public final class LocalInfo$$ExternalSyntheticApiModelOutline0 {
}
