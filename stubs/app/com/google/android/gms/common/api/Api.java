// Stand-in for Google's client API, which runs only inside Google Play services, a host program these
// machines lack: names a service a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Api {
}
