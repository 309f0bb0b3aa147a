/*
 * Turns a resource name and type into its id with getIdentifier against the application's package,
 * so Plugins.initApplication must have run first; an unknown name gives 0.
 */
package belletec.plugins;

/**
 * Resource ids by name, looked up in the application's package: a plugin's resources are merged
 * into whatever app holds it, so they have no fixed R class here.
 */
public class RES {
	public static int layout(String name) { return get(name, "layout") ; }
	public static int id(String name) { return get(name, "id") ; }
	public static int color(String name) { return get(name, "color") ; }
	public static int drawable(String name) { return get(name, "drawable") ; }

	private static int get(String name, String type) {
		return Plugins.application.getResources().getIdentifier(name, type, Plugins.application.getPackageName()) ;
	}
}
