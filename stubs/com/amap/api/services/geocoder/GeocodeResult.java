/* Stand-in for AMap search SDK's GeocodeResult: the code only names the type (no forward geocoding is asked). */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
