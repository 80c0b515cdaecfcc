/*
 * Stand-in for the AMap places server (not a class of the SDK): the table of places that the
 * geocoder, POI search and location stand-ins answer from. City codes are AMap's (the phone area
 * codes); res/raw/citycode lists the same cities.
 */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.List;

public final class Places {
	/** A point further than this from every place has no address. */
	private static final double NEAR = 50000;

	// name, district, city, province, city code, latitude, longitude
	private static final String[] ROWS = {
		"天安门,东城区,北京市,北京市,010,39.9087,116.3975",
		"故宫,东城区,北京市,北京市,010,39.9163,116.3972",
		"王府井,东城区,北京市,北京市,010,39.9149,116.4103",
		"三里屯,朝阳区,北京市,北京市,010,39.9370,116.4551",
		"颐和园,海淀区,北京市,北京市,010,39.9999,116.2755",
		"外滩,黄浦区,上海市,上海市,021,31.2400,121.4900",
		"人民广场,黄浦区,上海市,上海市,021,31.2317,121.4752",
		"陆家嘴,浦东新区,上海市,上海市,021,31.2397,121.4998",
		"天津之眼,河北区,天津市,天津市,022,39.1530,117.1810",
		"解放碑,渝中区,重庆市,重庆市,023,29.5570,106.5770",
		"广州塔,海珠区,广州市,广东省,020,23.1066,113.3245",
		"北京路,越秀区,广州市,广东省,020,23.1250,113.2690",
		"市民中心,福田区,深圳市,广东省,0755,22.5431,114.0579",
		"世界之窗,南山区,深圳市,广东省,0755,22.5366,113.9730",
		"鼓浪屿,思明区,厦门市,福建省,0592,24.4475,118.0700",
		"厦门大学,思明区,厦门市,福建省,0592,24.4380,118.0960",
		"大理古城,大理市,大理白族自治州,云南省,0872,25.6960,100.1620",
		"崇圣寺三塔,大理市,大理白族自治州,云南省,0872,25.7020,100.1480",
		"天府广场,青羊区,成都市,四川省,028,30.6571,104.0657",
		"春熙路,锦江区,成都市,四川省,028,30.6540,104.0784",
		"宽窄巷子,青羊区,成都市,四川省,028,30.6637,104.0530",
		"丽江古城,古城区,丽江市,云南省,0888,26.8722,100.2339",
		"象鼻山,象山区,桂林市,广西壮族自治区,0773,25.2670,110.2960",
		"正阳步行街,秀峰区,桂林市,广西壮族自治区,0773,25.2780,110.2930",
		"西湖,西湖区,杭州市,浙江省,0571,30.2590,120.1300",
		"夫子庙,秦淮区,南京市,江苏省,025,32.0210,118.7880",
		"钟楼,莲湖区,西安市,陕西省,029,34.2610,108.9420",
		"大雁塔,雁塔区,西安市,陕西省,029,34.2190,108.9590",
		"黄鹤楼,武昌区,武汉市,湖北省,027,30.5450,114.3020",
		"橘子洲,岳麓区,长沙市,湖南省,0731,28.1960,112.9600",
		"翠湖,五华区,昆明市,云南省,0871,25.0480,102.7050",
		"布达拉宫,城关区,拉萨市,西藏自治区,0891,29.6578,91.1170",
		"栈桥,市南区,青岛市,山东省,0532,36.0610,120.3190",
		"拙政园,姑苏区,苏州市,江苏省,0512,31.3240,120.6290",
		"亚龙湾,吉阳区,三亚市,海南省,0899,18.2290,109.6400",
		"中央大街,道里区,哈尔滨市,黑龙江省,0451,45.7770,126.6170",
		"国际大巴扎,天山区,乌鲁木齐市,新疆维吾尔自治区,0991,43.7750,87.6290",
	};

	public static final List<PoiItem> ALL = new ArrayList<PoiItem>();
	static {
		for (String row : ROWS) {
			String[] f = row.split(",");
			ALL.add(new PoiItem(f[0], f[1], f[2], f[3], f[4],
					new LatLonPoint(Double.parseDouble(f[5]), Double.parseDouble(f[6]))));
		}
	}

	private Places() {
	}

	/** The place nearest to the point, or null when none lies within 50 km. */
	public static PoiItem near(double latitude, double longitude) {
		PoiItem nearest = null;
		double best = NEAR;
		for (PoiItem item : ALL) {
			double d = distance(latitude, longitude, item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude());
			if (d <= best) {
				best = d;
				nearest = item;
			}
		}
		return nearest;
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
