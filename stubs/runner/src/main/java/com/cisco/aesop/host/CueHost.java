/* Stand-in for the CUE appliance (its console and application server): not the product. See README "Stand-ins". */
package com.cisco.aesop.host;

import com.cisco.aesop.cli.CliShell;
import com.cisco.umg.cli.Install;
import com.cisco.umg.directory.DirService;
import com.cisco.umg.registration.RegService;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * One JVM, like the appliance: the services RegService and DirService as threads, the web
 * application of notification/ in Jetty on 127.0.0.1 (system properties cue.web.port, default
 * 8081, and cue.webapp, its folder), and the CLI shell on the console until exit or end of input.
 */
public class CueHost {
	public static void main(String[] args) throws Exception {
		RegService reg = new RegService();
		reg.start();
		DirService dir = new DirService();
		dir.start();

		Server web = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("cue.web.port", 8081)));
		WebAppContext app = new WebAppContext(System.getProperty("cue.webapp", "notification/src/main/webapp"), "/");
		app.setParentLoaderPriority(true);
		web.setHandler(app);
		web.start();

		new CliShell(new Install(), System.in, System.out).run();

		reg.destroy();
		dir.destroy();
		web.stop();
		System.exit(0);
	}
}
