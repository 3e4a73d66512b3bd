package org.weldero.jdialog;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Activator of a bundle's dialog: follows the application's locale and saves the dialog's layout
 * when the bundle stops
 */
public abstract class JBDialogActivator implements BundleActivator {

	public static final String		LOCALE_topic		= "org/weldero/locale";	// EventAdmin topic of a locale change
	public static final String		LOCALE_property	= "locale";							// java.util.Locale in the event

	protected BundleContext				context					= null;

	@Override
	public void start(final BundleContext context) throws Exception {
		this.context = context;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		saveComponentParams();
	}

	/**
	 * Subscribes to locale changes; each one calls changeLocale on the Swing event thread
	 */
	protected void	createLocaleSubscriber(){
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(EventConstants.EVENT_TOPIC, LOCALE_topic);

		context.registerService(EventHandler.class, new EventHandler() {
			@Override
			public void handleEvent(final Event event) {
				final Locale locale = (Locale) event.getProperty(LOCALE_property);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						changeLocale(locale);
					}
				});
			}
		}, props);
	}

	/**
	 * Change locale callback
	 */
	public abstract void	changeLocale(final Locale locale);

	/**
	 * Saves the dialog's layout
	 */
	public abstract void	saveComponentParams();
}
