/*
 * Integration tests for the built dialog bundle. Each test starts a fresh embedded Felix framework
 * whose storage is a temporary folder, so no saved layout carries over between tests. The tests
 * find the bundle's showing dialog and walk its Swing component tree by type and name. They check
 * the titles, both tables, the manifest pane, locale relabelling and the saved layout. Swing
 * changes go through invokeAndWait, so each assertion runs after the event thread has handled
 * them. Private methods of the dialog are reached by reflection.
 */
package org.weldero.bundles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Document;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The built bundle, started with Felix EventAdmin in an embedded Felix framework; the dialog is
 * read and driven through Swing
 */
public class BundlesFormTest {

	/**
	 * Jars are read from the "bundle" folder under the felix.dir system property, which defaults
	 * to target/felix.
	 */
	private static final File			BUNDLES		= new File(System.getProperty("felix.dir", "target/felix"), "bundle");

	@Rule
	public TemporaryFolder				storage		= new TemporaryFolder();

	private Framework							framework;
	private Bundle								eventAdmin;
	private Bundle								bundle;

	@Before
	public void startFramework() throws Exception {
		framework = new FrameworkFactory().newFramework(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath()));
		framework.start();
		// EventAdmin is installed and started before the dialog bundle, so it is already ACTIVE
		// when that bundle starts; bundlesTabListsEveryBundle relies on this.
		eventAdmin = install("org.apache.felix.eventadmin.jar");
		bundle = install("org.weldero.bundles.jar");
	}

	@After
	public void stopFramework() throws Exception {
		framework.stop();
		// Stopping the framework stops the dialog bundle, which saves its layout into the
		// temporary storage. The wait of up to ten seconds keeps the next test from starting
		// alongside it.
		framework.waitForStop(10000);
	}

	@Test
	public void startOpensDialog() throws Exception {
		JDialog dialog = dialog();
		assertEquals("Bundles", dialog.getTitle());
		assertFalse(dialog.getIconImages().isEmpty());
		JTabbedPane tabs = find(dialog, JTabbedPane.class, null);
		assertEquals(2, tabs.getTabCount());
		assertTrue(tabs.getTitleAt(0).endsWith("Bundles") && tabs.getTitleAt(1).endsWith("System"));
		assertTrue(button(dialog, "Refresh") != null && button(dialog, "Close") != null);
	}

	@Test
	public void bundlesTabListsEveryBundle() throws Exception {
		JTable table = find(dialog(), JTable.class, "tblBundles");
		assertEquals(framework.getBundleContext().getBundles().length, table.getRowCount());
		int row = row(table, bundle);
		assertEquals(String.valueOf(bundle.getBundleId()), table.getValueAt(row, 0));
		assertEquals("1.0.0", table.getValueAt(row, 2));
		// The table was filled during the bundle's own start(), so its row still shows STARTING.
		assertEquals("STARTING", table.getValueAt(row, 3));
		assertEquals("ACTIVE", table.getValueAt(row(table, eventAdmin), 3));
	}

	@Test
	public void clickShowsManifestAndState() throws Exception {
		final JTable table = find(dialog(), JTable.class, "tblBundles");
		JEditorPane meta = find(dialog(), JEditorPane.class, null);
		final String empty = text(meta);
		click(table);
		// With no row selected, a click leaves the pane unchanged.
		assertEquals(empty, text(meta));

		final int row = row(table, bundle);
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
		click(table);
		assertEquals("ACTIVE", table.getValueAt(row, 3));
		String text = text(meta);
		// in the pane's text a line break reads as a space and each indent as four no-break spaces
		assertTrue(text, text.contains("Location : " + bundle.getLocation() + " Bundle-Name : org.weldero.bundles Export-Package : org.weldero.bundles;"));
		// 17 is the length of "Import-Package : ", so imports begins at the header's value.
		String imports = text.substring(text.indexOf("Import-Package : ") + 17);
		assertTrue(imports, imports.startsWith("java.awt,java.awt.event,") && imports.contains(", \u00a0\u00a0\u00a0\u00a0"));
		// Removing each break-and-indent sequence rebuilds the header value exactly as the
		// manifest gives it.
		assertEquals(bundle.getHeaders().get("Import-Package"), imports.replace(" \u00a0\u00a0\u00a0\u00a0", "").trim());

		eventAdmin.uninstall();	// after the table was filled: its row still shows that bundle
		// The row is found by symbolic name, which the uninstalled bundle still reports.
		final int gone = row(table, eventAdmin);
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(gone, gone));
		click(table);
		assertEquals("UNINSTALLED", table.getValueAt(gone, 3));
		assertTrue(text(meta).contains("Location : " + eventAdmin.getLocation() + " Bundle-Name : Apache Felix EventAdmin"));
	}

	@Test
	public void refreshShowsStoppedBundle() throws Exception {
		JTable table = find(dialog(), JTable.class, "tblBundles");
		eventAdmin.stop();
		// Refresh re-reads the states, so the stopped bundle moves from ACTIVE to RESOLVED.
		SwingUtilities.invokeAndWait(() -> button(dialog(), "Refresh").doClick());
		assertEquals("RESOLVED", table.getValueAt(row(table, eventAdmin), 3));
	}

	@Test
	public void systemTabListsSortedProperties() throws Exception {
		JTable table = find(dialog(), JTable.class, "tblSystem");
		TreeSet<String> names = new TreeSet<String>(System.getProperties().stringPropertyNames());
		assertEquals(names.size(), table.getRowCount());
		assertEquals(names.first(), table.getValueAt(0, 0));
		assertEquals(names.last(), table.getValueAt(names.size() - 1, 0));
		assertEquals(System.getProperty(names.first()), table.getValueAt(0, 1));
	}

	@Test
	public void closeStopsBundleAndStartReopens() throws Exception {
		final JDialog dialog = dialog();
		SwingUtilities.invokeAndWait(() -> button(dialog, "Close").doClick());
		assertFalse(dialog.isShowing());
		// The Close button stops the dialog's own bundle. A start then reopens it, and the
		// window-closing event below has the same effect.
		assertEquals(Bundle.RESOLVED, bundle.getState());

		bundle.start();
		final JDialog reopened = dialog();
		SwingUtilities.invokeAndWait(() -> reopened.dispatchEvent(new WindowEvent(reopened, WindowEvent.WINDOW_CLOSING)));
		assertFalse(reopened.isShowing());
		assertEquals(Bundle.RESOLVED, bundle.getState());
	}

	@Test
	public void localeEventRelabelsDialog() throws Exception {
		JDialog dialog = dialog();
		postLocale(new Locale("ru"));
		// Expected Russian labels for the title, buttons, tabs and column headers after the locale
		// event.
		assertEquals("Модули", dialog.getTitle());
		assertTrue(button(dialog, "Обновить") != null && button(dialog, "Закрыть") != null);
		JTabbedPane tabs = find(dialog, JTabbedPane.class, null);
		assertTrue(tabs.getTitleAt(0).endsWith("Модули") && tabs.getTitleAt(1).endsWith("Система"));
		assertEquals("Состояние", header(dialog, "tblBundles", 3));
		assertEquals("Значение", header(dialog, "tblSystem", 1));

		postLocale(Locale.ENGLISH);
		assertEquals("Bundles", dialog.getTitle());
		assertNotNull(button(dialog, "Close"));
		assertEquals("State", header(dialog, "tblBundles", 3));
	}

	@Test
	public void layoutSurvivesRestart() throws Exception {
		final JDialog dialog = dialog();
		final JSplitPane split = find(dialog, JSplitPane.class, "splitVertical");
		final TableColumnModel columns = find(dialog, JTable.class, "tblBundles").getColumnModel();
		// Defaults with no saved layout: size 600x560, divider at 240, and column 1 with a
		// preferred width of 340.
		assertEquals(new Dimension(600, 560), dialog.getSize());
		assertEquals(240, split.getDividerLocation());
		assertEquals(340, columns.getColumn(1).getPreferredWidth());

		SwingUtilities.invokeAndWait(() -> dialog.setSize(700, 650));
		SwingUtilities.invokeAndWait(() -> {
			split.setDividerLocation(300);
			columns.getColumn(1).setPreferredWidth(420);
			// validate lays the table out again, so the actual column widths follow the new
			// preferred width before they are read.
			dialog.validate();
		});
		int[] widths = new int[4];
		// Actual widths are captured because saving stores getWidth and restoring sets preferred
		// widths.
		for (int i = 0; i < 4; i++)
			widths[i] = columns.getColumn(i).getWidth();
		// Stopping saves the layout through the activator, and starting reads it back.
		bundle.stop();
		bundle.start();

		JDialog restored = dialog();
		assertEquals(new Dimension(700, 650), restored.getSize());
		assertEquals(300, find(restored, JSplitPane.class, "splitVertical").getDividerLocation());
		for (int i = 0; i < 4; i++)
			assertEquals(widths[i], find(restored, JTable.class, "tblBundles").getColumnModel().getColumn(i).getPreferredWidth());
	}

	@Test
	public void savedLayoutRules() throws Exception {
		// The data file is taken while the bundle is active, because a bundle's context is
		// available only then.
		File layout = bundle.getBundleContext().getDataFile("layout.properties");
		bundle.stop();
		try (Writer out = new FileWriter(layout)) {
			// Replaces the file written by stop with only two table entries and no width or
			// height. The dialog should therefore keep its default size and divider.
			out.write("JTable.tblBundles=10;20\nJTable.tblSystem=200;x\n");
		}
		bundle.start();

		JDialog dialog = dialog();
		assertEquals(new Dimension(600, 560), dialog.getSize());
		assertEquals(240, find(dialog, JSplitPane.class, "splitVertical").getDividerLocation());
		TableColumnModel bundles = find(dialog, JTable.class, "tblBundles").getColumnModel();
		// tblBundles has 4 columns, and "10;20" gives only two widths, so the test expects the
		// default widths to remain.
		assertEquals(60, bundles.getColumn(0).getPreferredWidth());
		assertEquals(340, bundles.getColumn(1).getPreferredWidth());
		TableColumnModel system = find(dialog, JTable.class, "tblSystem").getColumnModel();
		assertEquals(200, system.getColumn(0).getPreferredWidth());
		// For tblSystem the count matches, so the test expects 200 for the first column while the
		// unreadable "x" leaves the second at 280.
		assertEquals(280, system.getColumn(1).getPreferredWidth());
	}

	@Test
	public void manifestLineSplitting() throws Exception {
		Method split = dialog().getClass().getDeclaredMethod("getSplitPosition", int.class, String.class);
		split.setAccessible(true);
		String plain = "x".repeat(200);
		// Holds 68 "x", a dot at index 68, then 131 "x": 200 characters in all.
		String dotted = "x".repeat(68) + "." + "x".repeat(131);
		assertEquals(73, split.invoke(dialog(), 0, plain.substring(0, 73)));	// a short value stays whole
		assertEquals(65, split.invoke(dialog(), 0, plain.substring(0, 74)));	// no delimiter: cut at 65
		assertEquals(69, split.invoke(dialog(), 0, dotted));									// just after the first delimiter past 65
		assertEquals(152, split.invoke(dialog(), 69, dotted));								// continuation lines take 83
		assertEquals(200, split.invoke(dialog(), 152, dotted));								// the rest
	}

	@Test
	public void unknownStateShownAsNumber() throws Exception {
		Method state = dialog().getClass().getDeclaredMethod("getBundleState", Bundle.class);
		state.setAccessible(true);
		// Every call on the proxy answers 64, so getState returns a value that matches none of the
		// OSGi bundle states.
		Bundle odd = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, method, args) -> 64);
		assertEquals("64", state.invoke(dialog(), odd));
		assertEquals("", state.invoke(dialog(), (Bundle) null));
	}

	// =================================================================================

	private Bundle	install(final String jar) throws Exception {
		Bundle installed = framework.getBundleContext().installBundle(new File(BUNDLES, jar).toURI().toString());
		installed.start();
		return installed;
	}

	private void	postLocale(final Locale locale) throws Exception {
		BundleContext context = framework.getBundleContext();
		// The Event and EventAdmin types are taken from the EventAdmin bundle's class loader and
		// called by reflection, so the event is built from the same class that the service's
		// sendEvent accepts.
		Class<?> event = eventAdmin.loadClass("org.osgi.service.event.Event");
		Object admin = context.getService(context.getAllServiceReferences("org.osgi.service.event.EventAdmin", null)[0]);
		eventAdmin.loadClass("org.osgi.service.event.EventAdmin").getMethod("sendEvent", event).invoke(admin,
				event.getConstructor(String.class, Map.class).newInstance("org/weldero/locale", Collections.singletonMap("locale", locale)));
		// sendEvent delivers synchronously and the handler posts changeLocale with invokeLater.
		// This empty task is queued after it, so waiting for it means the relabelling is done.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Returns the first showing window as a JDialog, or null if none is showing. The tests expect
	 * the bundle's dialog to be the only showing window.
	 */
	private static JDialog	dialog() {
		for (Window window : Window.getWindows())
			if (window.isShowing())
				return (JDialog) window;
		return null;
	}

	private static <T extends Component> T	find(final Container container, final Class<T> type, final String name) {
		// A null name matches the first component of the type found in depth-first order.
		return search(container, type, c -> name == null || name.equals(c.getName()));
	}

	private static <T extends Component> T	search(final Container container, final Class<T> type, final Predicate<T> match) {
		// Depth-first and pre-order: a component is tested before its children, and the first
		// match is returned.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && match.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = search((Container) c, type, match);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static JButton	button(final Container container, final String label) {
		// Matches by label suffix rather than exact text.
		return search(container, JButton.class, b -> b.getText().endsWith(label));
	}

	private static String	header(final JDialog dialog, final String table, final int column) {
		return (String) find(dialog, JTable.class, table).getColumnModel().getColumn(column).getHeaderValue();
	}

	private static int	row(final JTable table, final Bundle bundle) {
		// Matches column 1 against the bundle's symbolic name and returns -1 when no row matches.
		for (int row = 0; row < table.getRowCount(); row++)
			if (bundle.getSymbolicName().equals(table.getValueAt(row, 1)))
				return row;
		return -1;
	}

	private static void	click(final JTable table) throws Exception {
		// Sends only a MOUSE_CLICKED at (5, 5) with a click count of one, so the tests set the row
		// selection separately beforehand.
		SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
	}

	private static String	text(final JEditorPane pane) throws Exception {
		Document document = pane.getDocument();
		return document.getText(0, document.getLength());
	}
}
