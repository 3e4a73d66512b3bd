package org.weldero.jdialog;

/**
 * Saved layout of one named component: the column widths of a table ("w1;w2;...") or the
 * divider location of a split pane
 */
public class ComponentParams {

	private final String					type;						// Simple class name: JTable, JSplitPane
	private final String					name;						// Component name
	private final String					value;

	public ComponentParams(final String type, final String name, final String value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public boolean	is(final String type, final String name){
		return this.type.equals(type) && this.name.equals(name);
	}

	public String	getColumns(){
		return value;
	}

	public int	getLocation(){
		return Integer.parseInt(value);
	}
}
