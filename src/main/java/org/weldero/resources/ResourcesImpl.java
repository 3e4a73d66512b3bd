package org.weldero.resources;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Resources shipped in the bundle; the icon is a blank placeholder image
 */
public class ResourcesImpl implements IResources {

	private final String					ICON_path				= "/images/app.png";

	@Override
	public Image	getAppIcon(){
		return new ImageIcon(ResourcesImpl.class.getResource(ICON_path)).getImage();
	}
}
