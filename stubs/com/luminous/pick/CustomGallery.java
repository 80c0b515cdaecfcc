// Stands in for com.luminous.pick.CustomGallery of the MultipleImagePick library (not served):
// one picked image.
package com.luminous.pick;

public class CustomGallery {
	public String sdcardPath;
}
