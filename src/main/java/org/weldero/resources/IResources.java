package org.weldero.resources;

import java.awt.Image;

/**
 * Shared resources of the dialogs
 */
public interface IResources {

	Image	getAppIcon();
}
