/*
 * Base dialog for a bundle's window. Subclasses build a centre desk panel and a right-aligned row
 * of buttons. The layout is kept in the bundle's data file. readComponentParams fills form_dim and
 * cparams from that file, subclasses look entries up with extractComponentParams while building
 * their components, and saveComponentParams walks the content pane and writes the current size
 * plus each named table's column widths and each named split pane's divider. Lookups only search
 * the list loaded by the last read, so reading has to come first.
 */
package org.weldero.jdialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import org.osgi.framework.BundleContext;

/**
 * Modeless dialog of a bundle: a desk panel, a buttons panel, and a layout (size, column widths,
 * dividers) kept in the bundle's persistent storage between runs
 */
public class JBDialog extends JDialog {

	private static final long			serialVersionUID	= 1L;

	/**
	 * Stored in the bundle's data area. The width and height keys hold the dialog size, and every
	 * other key has the form "Type.name".
	 */
	private final String					LAYOUT_file			= "layout.properties";
	private final String					LAYOUT_width		= "width";
	private final String					LAYOUT_height		= "height";

	protected BundleContext				context					= null;
	protected Locale							locale					= Locale.getDefault();

	protected JPanel							pnlDesk					= null;					// Center panel
	protected JPanel							pnlButtons			= null;					// Buttons, right side of the south panel

	protected Dimension						form_dim				= null;					// Saved size, null when nothing is saved
	/**
	 * Holds the entries from the last read and stays empty until readComponentParams finds a
	 * readable file.
	 */
	protected List<ComponentParams>	cparams					= new ArrayList<ComponentParams>();

	public JBDialog(final BundleContext context) {
		this.context = context;
	}

	protected void	createDesk(){
		pnlDesk = new JPanel();
	}

	// returns the south panel that holds pnlButtons
	protected JPanel	createButtonsPanel(){
		pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// The FlowLayout panel sits in the EAST slot of a BorderLayout, so the buttons keep their
		// preferred width and stay against the right edge.
		JPanel flow = new JPanel(new BorderLayout());
		flow.add(pnlButtons, BorderLayout.EAST);
		return flow;
	}

	// centres a dialog of this size on the screen
	protected void	formCentering(final int width, final int height){
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: on a 1920x1080 screen a 600x560 dialog is placed at (660, 260). A dialog larger
		// than the screen gets negative coordinates.
		setLocation((screen.width - width) / 2, (screen.height - height) / 2);
	}

	// =================================================================================
	// layout
	// =================================================================================

	protected void	readComponentParams(){
		// Reset first, so a missing or unreadable file leaves neither entries nor a size from an
		// earlier read.
		form_dim = null;
		cparams = new ArrayList<ComponentParams>();

		File file = context.getDataFile(LAYOUT_file);
		if (file == null || !file.exists())
			return;

		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		for (String key : props.stringPropertyNames()) {
			// Splits at the first dot, so "JTable.tblBundles" gives type JTable and name
			// tblBundles. Keys with no dot, or with a dot at the start, are skipped; this includes
			// width and height. A name may itself contain further dots.
			int dot = key.indexOf('.');
			if (dot > 0)
				cparams.add(new ComponentParams(key.substring(0, dot), key.substring(dot + 1), props.getProperty(key)));
		}
		// The size is restored only when both keys exist; one key alone leaves form_dim null and
		// the subclass's default applies.
		if (props.containsKey(LAYOUT_width) && props.containsKey(LAYOUT_height))
			form_dim = new Dimension(Integer.parseInt(props.getProperty(LAYOUT_width)), Integer.parseInt(props.getProperty(LAYOUT_height)));
	}

	// saved entry of this type (the component's simple class name) and name, or null
	protected ComponentParams	extractComponentParams(final String type, final String name){
		// Linear search where the first match wins. Keys read from a Properties file are unique,
		// so there is at most one entry per type and name.
		for (ComponentParams cp : cparams) {
			if (cp.is(type, name))
				return cp;
		}
		return null;
	}

	public void	saveComponentParams(){
		Properties props = new Properties();
		// The file is rewritten from scratch on each save. Entries for components no longer in the
		// content pane are dropped.
		props.setProperty(LAYOUT_width, String.valueOf(getWidth()));
		props.setProperty(LAYOUT_height, String.valueOf(getHeight()));
		collectComponentParams(getContentPane(), props);

		try (OutputStream out = new FileOutputStream(context.getDataFile(LAYOUT_file))) {
			props.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// column widths of each named JTable and divider of each named JSplitPane
	private void	collectComponentParams(final Container container, final Properties props){
		for (Component c : container.getComponents()) {
			if (c instanceof JTable && c.getName() != null) {
				TableColumnModel columns = ((JTable) c).getColumnModel();
				String widths = "";
				// Example: columns of widths 60, 340 and 100 give "60;340;100"; a table with no
				// columns gives an empty string.
				for (int i = 0; i < columns.getColumnCount(); i++)
					widths += (i > 0 ? ";" : "") + columns.getColumn(i).getWidth();
				props.setProperty(JTable.class.getSimpleName() + "." + c.getName(), widths);
			} else if (c instanceof JSplitPane && c.getName() != null) {
				props.setProperty(JSplitPane.class.getSimpleName() + "." + c.getName(), String.valueOf(((JSplitPane) c).getDividerLocation()));
			}
			// Recurses so components nested in panels, tabs and split panes are found. It also
			// descends into the tables and split panes themselves.
			if (c instanceof Container)
				collectComponentParams((Container) c, props);
		}
	}
}
