/*
 * Shows the bundle list dialog while this bundle is active. start builds and displays a
 * BundlesForm. Closing the form by its window frame or its close button stops this bundle, and
 * stop then disposes the form. Locale changes and saving of component parameters are passed on to
 * the form.
 */
package org.weldero.bundles;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JDialog;

import org.weldero.jdialog.JBDialogActivator;
import org.osgi.framework.BundleContext;

/**
 * Install bundles form activator
 */
public class BundlesActivator extends JBDialogActivator {

	private BundlesForm						bundles			= null;

		@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);

		// Set before the form is built, because the decoration setting only affects dialogs
		// created afterwards.
		JDialog.setDefaultLookAndFeelDecorated(true);

		bundles = new BundlesForm(context);
		
		// Closing through the window frame hides the form and stops this bundle. An exception
		// from stop is printed.
		bundles.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent we){
					bundles.setVisible(false);
					try{
						context.getBundle().stop();
					}catch(Exception ex){ ex.printStackTrace(); }
			} 
		});

		bundles.btnClose.addActionListener(closeListener);

		bundles.repaint();

		bundles.setVisible(true);

		/* ================================================================================= */

		createLocaleSubscriber(); // ~~Locale
	}

		@Override
	public void stop(final BundleContext context) throws Exception {
			super.stop(context);
			bundles.dispose(); // a stopped bundle leaves no dialog behind
	}

		// =================================================================================
		// listeners
		// =================================================================================
		ActionListener							closeListener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				bundles.setVisible(false);
				bundles.dispose();
				try{
					context.getBundle().stop();
				}catch(Exception ex){ ex.printStackTrace(); }
			}
		};

		/**
		 * Change locale callback
		 */
    public void changeLocale(final Locale locale){
    	// Requires start to have created the form first, since bundles is null until then.
    	bundles.changeLocale(locale);
    }

		/**
		 * bundles is still null before start has run, so nothing is saved in that case.
		 */
		public void saveComponentParams() {
			if ( bundles != null ) bundles.saveComponentParams();
		}

}
