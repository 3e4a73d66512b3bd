/*
 * Builds a dialog with two tabs. The first holds a table of the installed OSGi bundles above an
 * HTML pane that shows chosen manifest headers; the second holds a sorted table of JVM system
 * properties. The constructor loads localized strings, builds the tabs and then the button panel,
 * and finally applies changeLocale, which needs the tables and buttons to exist. Saved component
 * parameters are read before the tabs are built and can override column widths, the split divider
 * position and the dialog size. The bundles array and the bundle table rows share one order, and
 * reloadBundles rebuilds both together.
 */
package org.weldero.bundles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.weldero.jdialog.ComponentParams;
import org.weldero.jdialog.JBDialog;
import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * List of installed Bundles in OSGI
 */
public class BundlesForm extends JBDialog {
	
	private static final long			serialVersionUID	= 1L;
	
	/**
	 * Not final, because createGUI replaces both with a saved dialog size so that formCentering
	 * centres the restored size.
	 */
	private int										DEFAULT_WIDTH		= 600;
	private int										DEFAULT_HEIGHT	= 560;

	private JTabbedPane						tabs						= null;		// Tab panels (bundles, system)
	private JTable								tblSystem				= null;
	private JTable								tblBundles			= null;
	private JEditorPane						jepMeta					= null;
	private Bundle[]							bundles					= null;		// Bundles in the table's row order

	private JSplitPane						splitVertical		= null;	

	public JButton								btnClose				= null;
	private JButton								btnRefresh			= null;

	/**
	 * Names given to the split pane and the two tables; they are also the keys used to look up
	 * each one's saved parameters.
	 */
	private final String					SPLITPANE				= "splitVertical";
	private final String					TABLE_tblSystem	= "tblSystem";
	private final String					TABLE_tblBundles= "tblBundles";
	
	// =================================================================================
	// localization section
	// =================================================================================
	private ResourceBundle				resources				= null;						// Localization
	private final String					RESOURCES_path	= "properties/resources";
	private final String[]				SYSTEM_keys			= {
			"parameter", "value"
	};
	/**
	 * Filled in the constructor from SYSTEM_keys, with entries matched by index.
	 */
	private final Object[]				SYSTEM_NAME			= new String[] {
			null, null
	};																														// Array of localized names of columns
	
	/**
	 * Default widths; createSystemTab overwrites them with saved widths when the saved count
	 * matches the column count.
	 */
	private int[]									SYSTEM_WIDTH		= {
			280, 280
	};
	/**
	 * Index order matters: index 0 becomes the bundles tab and index 1 the system tab, both in
	 * createGUI and in changeLocale.
	 */
	private final String[]				PANELS_keys			= {
			"pnl.modules"		,
			"pnl.system"
	};
	private final String[]				PANELS					= {
			null, null
	};
	private final String[] 				BUNDLES_COLUMNS	= {
			null, null		, null	, null
	};
	/**
	 * Column order is id, symbolic name, version, state; onTableBundleClick reads and writes
	 * column 3 as the state.
	 */
	private final String[] 				BUNDLES_keys		= {
				"column.id"			, "column.symbolic"	, "column.version"	, "column.state"
	};
	/**
	 * The array reference is final, but createBundlesTab still replaces its elements with saved
	 * widths.
	 */
	private final int[]						BUNDLES_WIDTH		= {
				60					, 340				, 80				, 120
	};
	// =================================================================================
	private final String					BR							= "<br />";
	private final Color						BACKGROUND			= new Color( 240, 240, 240 );
	private final String					CONTENT_TYPE		= "text/html";
	/**
	 * Only these three manifest headers are shown, with index 0 as the name, 1 as the exports and
	 * 2 as the imports.
	 */
	private final String[]				MANIFEST_params	= {
			"Bundle-Name", "Export-Package", "Import-Package"
	};
	private final String 					SPACES4					= "&nbsp;&nbsp;&nbsp;&nbsp;";
	private int										BUNDLE_EXT_fnt_h= 14;
	/**
	 * Takes a font size, then four strings with no separators between them. Each argument must
	 * therefore carry its own trailing BR to put the next label on a new line; passing BR alone
	 * gives a label with no value.
	 */
	private final String					BUNDLE_EXT			= 
			"<span style=\"font-size: %dpt;\">"
		+ "<b>Manifest</b>"	+ "<br/>"
		+ "Location : %s" + "Bundle-Name : %s" + "Export-Package : %s" + "Import-Package : %s"
		+ "</span>";
		// ---------------------------------------------------------------------------------
		final private String					RESOURCES_title			= "title";
		final private String					RESOURCES_close			= "btn.close";
		final private String					RESOURCES_refresh		= "btn.refresh";
	// =================================================================================
		final private int							LINE_length					= 65;						// Chars length for horizontal line
		final private int							SPLIT_location			= 240;					// Panels split vertical
		
		final private int							ROW_height					= 19;
		// ---------------------------------------------------------------------------------
	// =================================================================================

	public BundlesForm(BundleContext context) {
		super(context);

		getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.INFORMATION_DIALOG);

		// getBundle throws MissingResourceException when no matching properties/resources bundle
		// or fallback exists, and getString does the same for a missing key, so a missing string
		// fails the constructor rather than leaving a blank label.
		resources = ResourceBundle.getBundle(RESOURCES_path, locale); // Localization

		String title = "";
		if ( resources != null ) {
			title = resources.getString(RESOURCES_title);
		}

		this.setTitle(title);
		this.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		for (int i = 0; i < PANELS_keys.length; i++) {
			PANELS[i] = resources.getString(PANELS_keys[i]);
		}

		for (int i = 0; i < SYSTEM_keys.length; i++) {
			SYSTEM_NAME[i] = resources.getString(SYSTEM_keys[i]);
		}

		for (int i = 0; i < BUNDLES_keys.length; i++) {
			BUNDLES_COLUMNS[i] = resources.getString(BUNDLES_keys[i]);
		}

		// --------------   C R E A T E    G U I    S E C T I O N   ----------------------
		Container container = this.getContentPane();

		createGUI();

		container.add(pnlDesk, BorderLayout.CENTER);
		container.add(createButtons(locale), BorderLayout.SOUTH);

		// Must follow createGUI and createButtons, because it sets the text of the tabs, the
		// headers of both tables and both buttons, which were created with empty captions.
		changeLocale(locale);

		// keep this dialog always on top of other windows
		this.setAlwaysOnTop(true);
		// ---------------------------------------------------------------------------------
		final IResources appResources = new ResourcesImpl();
		if (appResources != null)
			this.setIconImage(appResources.getAppIcon());

		// Uses DEFAULT_WIDTH and DEFAULT_HEIGHT, which createGUI may already have replaced with
		// the saved size.
		formCentering(DEFAULT_WIDTH, DEFAULT_HEIGHT);

	}
	// =========================================================================================
	// I N H E R I T A N C E   S E C T I O N
	// =========================================================================================

		private void	createGUI(){
			super.createDesk();

			pnlDesk.setLayout(new BorderLayout());			
			pnlDesk.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));

			tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

			// Read before the tabs are built, because both tab builders and the size check below
			// consult the saved parameters through cparams and form_dim.
			readComponentParams();

			for (int i = 0; i < PANELS.length; i++) {
				if (i == 0)
					tabs.addTab(PANELS[i], createBundlesTab());
				else if (i == 1)
					tabs.addTab(PANELS[i], createSystemTab());
			}

			if (form_dim != null) {
				this.setSize(form_dim);
				DEFAULT_WIDTH = form_dim.width;
				DEFAULT_HEIGHT = form_dim.height;
			}

			pnlDesk.add(tabs, BorderLayout.CENTER);
		}
	
		// -----------------------------------------------------------------------------------------
		// create buttons panel for dialog
		private JPanel	createButtons(Locale locale) {
			String caption;
			caption = "";

			btnClose		= new JButton(caption);
			btnRefresh	= new JButton(caption);

			// The buttons are added to pnlButtons, while the panel returned by createButtonsPanel
			// is the one the constructor places at the bottom; Refresh is added first, so it
			// appears before Close.
			JPanel flow = super.createButtonsPanel();
			pnlButtons.add(btnRefresh);
			pnlButtons.add(btnClose);

			// установка события для кнопок обработки
			btnRefresh.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent event) {
					reloadBundles();
				}
			});
			// ---------------------------------------------------------------------------------

			return flow;
		}
	
		// reload modules to table
		private void	reloadBundles(){
			// clear model
			DefaultTableModel tableModel = (DefaultTableModel)tblBundles.getModel();
			// Emptying the data vector directly fires no model event, so fireTableDataChanged is
			// needed for the table to drop its old rows.
			tableModel.getDataVector().removeAllElements();
			tableModel.fireTableDataChanged();

			// The metadata pane is reset to the empty template, because the previous selection may
			// no longer match the reloaded rows.
			jepMeta.setText( String.format(BUNDLE_EXT, BUNDLE_EXT_fnt_h, BR, BR, BR, BR) );

			// ---------------------------------------------------------------------------------
			bundles = this.context.getBundles(); // Installed bundles
			// Row i must stay bundle i of this array, because onTableBundleClick maps the
			// selected row back through it.
			for (int i=0; i<bundles.length;  i++){
				tableModel.addRow( new String[]{
						String.valueOf( bundles[i].getBundleId() )
					, bundles[i].getSymbolicName()
					, bundles[i].getVersion().toString()
					, this.getBundleState( bundles[i] )
				});

			}
			// set model
			tblBundles.setModel(tableModel);
		}
	
		// Create and return the Panel with the system table
		private JPanel createSystemTab(){
			DefaultTableModel tableModel = new DefaultTableModel();
			tableModel.setColumnIdentifiers( SYSTEM_NAME );

			Properties props = System.getProperties();
			// The TreeSet sorts the keys in natural order, so rows appear alphabetically; both
			// keys and values are cast to String.
			TreeSet<?> propKeys = new TreeSet<Object>( props.keySet() );
			Iterator<?>	it = propKeys.iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				String value = (String)props.get(key);
				tableModel.addRow(new String[] {
					key, value
				});
			}
			// ---------------------------------------------------------------------------------
			this.tblSystem = new JTable(tableModel);
			this.tblSystem.setName(TABLE_tblSystem);

			// ---------------------------------------------------------------------------------
			TableColumnModel columnModel = tblSystem.getColumnModel();

			// set model from Properties
			if (cparams.size() > 0) {
				// Saved widths arrive as a semicolon list, for example "300;260" gives widths 300
				// and 260. A list whose length differs from the column count is ignored. A
				// non-numeric entry stops parsing, so widths before it are kept as parsed and
				// those after it keep their defaults.
				ComponentParams cp = extractComponentParams(JTable.class.getSimpleName(), TABLE_tblSystem);
				if (cp != null){
					String columns = cp.getColumns();
					String[] cols = columns.split(";");
					if (tblSystem.getColumnCount() == cols.length) {
						try {
							for (int i = 0; i < cols.length; i++) {
								SYSTEM_WIDTH[i] = Integer.valueOf(cols[i]);
							}
						} catch (Exception e) {
							// nothing do
						}
					}
				}
			}

			// SYSTEM_WIDTH has exactly two entries, one per column, so each getColumn index
			// exists.
			for (int i = 0; i < SYSTEM_WIDTH.length; i++) {
				columnModel.getColumn(i).setPreferredWidth(SYSTEM_WIDTH[i]);
				columnModel.getColumn(i).setWidth(SYSTEM_WIDTH[i]);
			}
			tblSystem.setRowHeight(ROW_height);

			// stick on panel table
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JScrollPane(tblSystem), BorderLayout.CENTER);

			return panel;
		}

		// Create and return the Panel with bundle table
	private JPanel	createBundlesTab(){
		JPanel panel = new JPanel(new BorderLayout());

		jepMeta = new JEditorPane();
		jepMeta.setContentType( this.CONTENT_TYPE );
			
		jepMeta.setEditable(false); jepMeta.setBackground( BACKGROUND );			
		// Starts with the empty template, where each header label is followed by a line break and
		// no value.
		jepMeta.setText( String.format(BUNDLE_EXT, BUNDLE_EXT_fnt_h, BR, BR, BR, BR) );		
		// ---------------------------------------------------------------------------------
		DefaultTableModel tableModel = new DefaultTableModel();
		tableModel.setColumnIdentifiers( BUNDLES_COLUMNS );
		// ---------------------------------------------------------------------------------
		bundles = this.context.getBundles(); // Installed bundles
		for (int i=0; i<bundles.length;  i++){
			tableModel.addRow( new String[]{
					String.valueOf( bundles[i].getBundleId() )
				, bundles[i].getSymbolicName()
				, bundles[i].getVersion().toString()
				, this.getBundleState( bundles[i] )
			});
		}

		// ---------------------------------------------------------------------------------
		this.tblBundles = new JTable( tableModel );
		this.tblBundles.setName( TABLE_tblBundles );
		this.tblBundles.setRowHeight( ROW_height );
		
		TableColumnModel columnModel = tblBundles.getColumnModel();
		// set model from Properties
		if( cparams.size() > 0 ){
			// Restores widths the same way as the system tab, for example "60;340;80;120"; exactly
			// four entries are needed.
			ComponentParams cp = extractComponentParams( JTable.class.getSimpleName(), TABLE_tblBundles );
			if ( cp != null ){
				String columns = cp.getColumns();
				String[] cols = columns.split(";");
				if (tblBundles.getColumnCount() == cols.length) {
					try {
						for (int i=0; i<cols.length; i++) {
							BUNDLES_WIDTH[i] = Integer.valueOf(cols[i]);
						}
					} catch (Exception e) {
						// nothing do
					}
				}
			}
		}

		for (int i = 0; i < BUNDLES_WIDTH.length; i++) {
			columnModel.getColumn(i).setPreferredWidth(BUNDLES_WIDTH[i]);
			columnModel.getColumn(i).setWidth(BUNDLES_WIDTH[i]);
		}
		// ---------------------------------------------------------------------------------
		splitVertical = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		splitVertical.setName(SPLITPANE);

		splitVertical.setTopComponent(new JScrollPane(tblBundles));
		splitVertical.setBottomComponent(new JScrollPane(jepMeta));
		
		// With no saved parameters at all, the default 240-pixel divider is used. Otherwise the
		// saved JSplitPane location is used, falling back to the default when nothing was saved
		// for this pane.
		if ( this.cparams.size() == 0 ){
			splitVertical.setDividerLocation( SPLIT_location );	
		}else{
			ComponentParams cp = extractComponentParams(JSplitPane.class.getSimpleName(), SPLITPANE);

			if ( cp != null ){
				splitVertical.setDividerLocation( cp.getLocation() );
			}else{
				splitVertical.setDividerLocation( SPLIT_location );	
			}
		}

		panel.add(splitVertical);

		// ---------------------------------------------------------------------------------
		tblBundles.addMouseListener( new MouseListener() {// chooses bundle for show metadata
				@Override
				public void mouseClicked(final MouseEvent event) {
					onTableBundleClick( event );				
				}
				@Override
				public void mouseEntered(MouseEvent e) {}
				@Override
				public void mouseExited(MouseEvent e) {}
				@Override
				public void mousePressed(MouseEvent e) {}
				@Override
				public void mouseReleased(MouseEvent e) {}
		});

		return panel;
	}
	
	// =========================================================================================
	// P R I V A T E   S E C T I O N 
	// =========================================================================================

		private String	getBundleState(final Bundle bundle){
			// Returns an empty string for null, the state name for the six OSGi states listed, and
			// the raw state number as text for any other value.
			String state = "";
			if( bundle == null ) return state;
			
			switch( bundle.getState() ){
				case Bundle.UNINSTALLED: state = "UNINSTALLED"; 	break;
				case Bundle.INSTALLED: state = "INSTALLED";				break;
				case Bundle.RESOLVED: state = "RESOLVED";					break;
				case Bundle.STARTING: state = "STARTING";					break;
				case Bundle.STOPPING: state = "STOPPING";					break;
				case Bundle.ACTIVE: state = "ACTIVE";						break;
				default: state = String.valueOf( bundle.getState() ); break;
			}
			
			return state;
		}
	
	// =========================================================================================
	// listeners
	// =========================================================================================

		/**
		 * Change current locale and update all labels where locale is important
		 */
	public void	changeLocale(final Locale locale){
		// Reloads the strings for the new locale. Captions are wrapped in an html span with normal
		// weight so they render unbolded.
		resources = ResourceBundle.getBundle( RESOURCES_path, locale);
		if ( resources != null ) {
			this.setTitle( resources.getString(RESOURCES_title) );

			this.btnClose.setText( "<html>"+"<span style=\""+"font-weight:normal\">"	+ resources.getString( RESOURCES_close ) );
			this.btnRefresh.setText("<html>"+"<span style=\""+"font-weight:normal\">"	+ resources.getString( RESOURCES_refresh ) );

			for (int i = 0; i < PANELS_keys.length; i++) {
				// Index i of PANELS_keys matches tab i as added in createGUI.
				tabs.setTitleAt(i, "<html>"+"<span style=\"font-weight:normal\">" + resources.getString( PANELS_keys[i] ) );
			}

			// ---------------------------------------------------------------------------------
			// set model for System pane
			TableColumnModel tableModel = tblSystem.getColumnModel();
			// Only the header values change; column order and widths stay as they are.
			for (int i = 0; i < SYSTEM_keys.length; i++) {
				TableColumn column = tableModel.getColumn(i);
				column.setHeaderValue(resources.getString( SYSTEM_keys[i] ) );
			}

			// ---------------------------------------------------------------------------------
			// set model for Bundles pane
			tableModel = tblBundles.getColumnModel();
			for (int i = 0; i < BUNDLES_keys.length; i++) {
				TableColumn column = tableModel.getColumn(i);
				column.setHeaderValue(resources.getString( BUNDLES_keys[i] ) );
			}
		}	
	}
	
		// =================================================================================
		// return carriage position for manifest lines
		private int	getSplitPosition(final int start, final String text){
			// Returns the end index of the next chunk of a manifest header. A chunk is at least 65
			// characters on the first line and 83 afterwards, extended to just past the next '.',
			// ',', '=' or ';'; with no such separator it ends at exactly that length. For example,
			// a 100-character text with a comma at index 70 gives 71 from start 0, then 100 from
			// start 71, since 154 exceeds the length.
			final char dot = '.'; final char comma = ','; final char eq = '=';
			final char semicolon = ';';
			// continuation lines are longer than the first one
			int length = start > 0 ? 83 : LINE_length;
			
			int pos = start + length;
			if (text.length() > pos ) {
				for (int i = pos; i < text.length(); i++) {
					if (text.charAt(i) == dot || text.charAt(i) == comma
							|| text.charAt(i) == eq || text.charAt(i) == semicolon) {
						pos = i + 1;
						break;
					}
				}
			} else {
				pos = text.length();
			}
			
			// A first line of up to 73 characters is never split. A 70-character text with a comma
			// at index 66 therefore stays on one line instead of leaving a 3-character tail.
			if ( start == 0 && length == LINE_length && text.length() <= 73 ) pos = text.length();
			
			return pos;
		}
	
		// metadata for checked Bundle
		private void	onTableBundleClick(final MouseEvent event) {
			if (event == null )
				return;

			// Nothing happens when no row is selected, because getSelectedRow then returns -1.
			if (((JTable) event.getSource()).getSelectedRow() >= 0) {
				int row = ((JTable) event.getSource()).getSelectedRow();
				// Takes the bundle by row index from the array the table was filled from, so a
				// bundle installed or uninstalled since then shifts no row.
				Bundle bundle = this.bundles[row];
				
				String bname = "";
				String bexport = "";
				String bimport = "";
				String b_state = getBundleState( bundle );
				
				TableModel tm = tblBundles.getModel();
				// The state cell is refreshed from the live bundle when it differs (ignoring
				// case), so a bundle started or stopped since the last load shows its current
				// state.
				String t_state = (String) tm.getValueAt(row, 3);
				
				if( !b_state.equalsIgnoreCase(t_state) ) tm.setValueAt(b_state, row, 3); 
				
				final Dictionary<String, String>  headers = bundle.getHeaders();
				
				// With no headers, all three values stay empty and only the location is filled in.
				if( headers != null ){
					
					// Header names are matched against MANIFEST_params ignoring case; any other
					// header is skipped.
					for	(Enumeration<String> e = headers.keys(); e.hasMoreElements(); ){
						String key = e.nextElement();
						
						if( key.equalsIgnoreCase( MANIFEST_params[0] ) ) bname = headers.get( key ); else  
						if( key.equalsIgnoreCase( MANIFEST_params[1] ) ){
							String bexp = headers.get( key );
							
							if( bexp != null && bexp.length() > 0 ){
								// Splits the header into chunks with getSplitPosition and joins
								// them with a line break and a four-space indent, with no break
								// after the last chunk. An empty value becomes a lone BR.
								for( int pos=0; pos < bexp.length(); ){
									int start = pos;
									pos = getSplitPosition( start, bexp );
									bexport += bexp.substring( start, pos );
									if( pos < bexp.length() ) bexport += BR + SPACES4;									
								}								
							}else bexport = BR;							
						}else 
						if( key.equalsIgnoreCase( MANIFEST_params[2] ) ){
							String bimp = headers.get( key );
							
							if( bimp != null && bimp.length() > 0 ){
								for( int pos=0; pos < bimp.length(); ){
									int start = pos;									
									pos = getSplitPosition( start, bimp );
									bimport += bimp.substring( start, pos );
									if( pos < bimp.length() ) bimport += BR + SPACES4;									
								}								
							}else bimport = BR;							
						}
					}
					
				}
				// Each value gets a trailing BR so the next label starts on a new line. A header
				// absent from the manifest shows as a label with no value.
				jepMeta.setText( String.format(
					BUNDLE_EXT, BUNDLE_EXT_fnt_h, bundle.getLocation()+BR, bname+BR, bexport+BR, bimport+BR
				));
			}		
			
		}
}
