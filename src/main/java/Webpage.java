/*
 * Keeps static references to applets passed to setInfo, sorted by runtime type into audclient05,
 * audclientplus or a generic slot, and getInfo prints all three.
 */
import java.applet.Applet;

public class Webpage {
	public static audclient05 applet05;
	public static audclientplus appletplus;
	public static java.applet.Applet appletvar;
	public static boolean debug = false;

	public static void setInfo(java.applet.Applet applet) {
		try {
			if (applet instanceof audclient05) {
				applet05 = (audclient05) applet;
				if (debug)
					System.out.println("setInfo audclient05 = " + applet05);
			} else {
				if (applet instanceof audclientplus) {
					appletplus = (audclientplus) applet;
					if (debug)
						System.out.println("setInfo audclientplus = " + appletplus);
				} else {
					// Only the first generic applet is kept, while the two typed slots are
					// replaced on each call.
					if (appletvar == null) {
						appletvar = applet;
						if (debug)
							System.out.println("setInfo applet = " + appletvar);
					}
				}
			}
		} catch (Exception e) {
			if (debug)
				System.out.println("setInfo  " + e);
		}
	}

	public static void getInfo() {

		try {
			// Slots that were never set print as null.
			System.out.println("getInfo " + applet05 + " " + appletplus + " " + appletvar);
		} catch (Exception e) {
			System.out.println("getInfo " + e);
		}
	}

}
