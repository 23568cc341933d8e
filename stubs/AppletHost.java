// Stand-in for the browser's applet host, which no browser has any more. It does the browser's
// part and no more: reads the page, creates each <applet> with an AppletStub (code base, document
// base, parameters), shows all the page's applets in one window, calls init on each and start on
// each, stop on each when the window is iconified and start when it is restored, and stop and
// destroy on each when the window closes.
// Usage: java stubs/AppletHost.java target/classes/index.html (classes load from the code base)
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost {

	static final Pattern APPLET = Pattern.compile("(?is)<applet(.*?)>(.*?)</applet>");
	static final Pattern PARAM = Pattern.compile("(?is)<param(.*?)>");
	static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	public static void main(String[] args) throws Exception {
		open(new File(args[0]).toURI().toURL());
	}

	/** Shows the page's applets in one window and starts them; closing the window stops them. */
	static Frame open(URL page) throws Exception {
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		Frame frame = new Frame(page.toString());
		frame.setLayout(new FlowLayout());
		List<Applet> applets = new ArrayList<>();
		// One class loader a code base, so that applets from one code base share their classes.
		Map<URL, ClassLoader> loaders = new HashMap<>();
		Matcher tag = APPLET.matcher(html);
		while (tag.find()) {
			Map<String, String> attributes = attributes(tag.group(1));
			Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			Matcher param = PARAM.matcher(tag.group(2));
			while (param.find()) {
				Map<String, String> p = attributes(param.group(1));
				parameters.put(p.get("name"), p.get("value"));
			}
			String codebase = attributes.getOrDefault("codebase", ".");
			URL codeBase = new URL(page, codebase.endsWith("/") ? codebase : codebase + "/");
			ClassLoader loader = loaders.computeIfAbsent(codeBase,
				url -> new URLClassLoader(new URL[] {url}, AppletHost.class.getClassLoader()));
			String code = attributes.get("code").replaceAll("\\.class$", "");
			Applet applet = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();
			applet.setStub(new AppletStub() {
				public boolean isActive() {
					// Always true here, even after stop. A browser reports an applet inactive from
					// just before stop until just before start.
					return true;
				}
				public URL getDocumentBase() {
					return page;
				}
				public URL getCodeBase() {
					return codeBase;
				}
				public String getParameter(String name) {
					return parameters.get(name);
				}
				public AppletContext getAppletContext() {
					// Null in this stub. A browser gives an AppletContext, so an applet calling
					// into it fails here.
					return null;
				}
				public void appletResize(int width, int height) {
					applet.setSize(width, height);
				}
			});
			Dimension size = new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
			applet.setPreferredSize(size);
			applet.setSize(size);
			frame.add(applet);
			applets.add(applet);
		}
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for (Applet applet : applets) applet.stop();
				for (Applet applet : applets) applet.destroy();
				frame.dispose();
			}
			public void windowIconified(WindowEvent e) {
				for (Applet applet : applets) applet.stop();
			}
			public void windowDeiconified(WindowEvent e) {
				for (Applet applet : applets) applet.start();
			}
		});
		frame.pack();
		frame.setVisible(true);
		for (Applet applet : applets) applet.init();
		for (Applet applet : applets) applet.start();
		return frame;
	}

	static Map<String, String> attributes(String text) {
		Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find())
			attributes.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
		return attributes;
	}
}
