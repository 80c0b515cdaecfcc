/*
 * Orders cities by section title: equal titles tie, "@" sorts first, "#" sorts last, and other
 * titles compare as strings, so "A" precedes "B".
 */
package com.tallanix.mapsearch;

import java.util.Comparator;

public class PingyingComparator  implements Comparator<CityModel>{

	@Override
	public int compare(CityModel o1, CityModel o2) {
		if(o1.getNameTitle().equals(o2.getNameTitle()))
		{
			return 0;
		}else if(o1.getNameTitle().equals("@")||o2.getNameTitle().equals("#"))
		{
			return -1;
		}else if(o1.getNameTitle().equals("#")||o2.getNameTitle().equals("@"))
		{
			return 1;
		}else {
			return o1.getNameTitle().compareTo(o2.getNameTitle());
		}
	
	}

}
