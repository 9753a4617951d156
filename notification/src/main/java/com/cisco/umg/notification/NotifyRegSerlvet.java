package com.cisco.umg.notification;

import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.SysdbNodeRegister;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Instantiate this class as a servlet to handle unified messaging services notifications
 */
public class NotifyRegSerlvet extends HttpServlet {

	/**
	 * Standard servlet GET handler
	 * 
	 * @param req Servlet request
	 * @param res Servlet response
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// GET and POST are handled alike.
		handleNotification(req, res);
	}

	/**
	 * Standard servlet POST handler
	 * 
	 * @param req Servlet request
	 * @param res Servlet response
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		handleNotification(req, res);
	}

	/**
	 * Handle a re-registration notification from a UMG server
	 * 
	 * @param req Servlet request
	 * @param res Servlet response
	 */
	private void handleNotification(HttpServletRequest req, HttpServletResponse res) {
		Debug.reportDebug(this, "reg-notify", "Got request from " + req.getRemoteAddr());

		// Without UMG functionality, every request gets 500 before the umg parameter is read.
		if (!SysdbNodeRegister.hasUmgFunctionality()) {
			Debug.reportDebug(this, "reg-notify", "Return status code 500 since UMG feature is not enabled");
			res.setStatus(500);
			return;
		}

		String loc = req.getParameter("umg");
		// A missing umg parameter gives 500 and changes nothing.
		if (loc == null) {
			res.setStatus(500);
		}
		else {
			// 1 selects the primary server, 16 the secondary server
			String primLocId = SysdbNodeRegister.getUmgLocationId(Constants.umgPrimary);
			String secondLocId = SysdbNodeRegister.getUmgLocationId(Constants.umgSecondary);
			// loc is compared exactly and case-sensitively. The primary is checked first, so if
			// both ids are equal only the primary goes offline.
			if (loc.equals(primLocId)) {
				Debug.reportDebug(this, "reg-notify", "Marking primary offline for re-registration");
				// As the test shows, this sets the named server's registration status to -1 and
				// leaves the other one alone.
				SysdbNodeRegister.setUmgOffline(Constants.umgPrimary, Constants.regCodeGeneralError);
			}
			else if (loc.equals(secondLocId)) {
				Debug.reportDebug(this, "reg-notify", "Marking secondary offline for re-registration");
				SysdbNodeRegister.setUmgOffline(Constants.umgSecondary, Constants.regCodeGeneralError);
			}
			else {
				Debug.reportDebug(this, "reg-notify", "location " + loc + " doesn't match either the primary or secondary");
				// An unknown location gets 404 and changes nothing.
				res.setStatus(404);
				return;
			}

			res.setStatus(200);
		}
	}
}
