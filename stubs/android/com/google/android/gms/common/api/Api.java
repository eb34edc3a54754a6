// Stand-in for Google Play services' com.google.android.gms.common.api.Api: the token naming an API
// (LocationServices.API) that GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

public final class Api {
}
