/* Stand-in for AMap search SDK's PoiItemDetail: only named as a callback parameter type (no detail search is asked). */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
