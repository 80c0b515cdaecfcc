/* Stand-in for AMap cloud SDK's CloudItemDetail: only named as a callback parameter type (no detail search is asked). */
package com.amap.api.cloud.model;

public class CloudItemDetail {
}
