/*
 * Keeps one shared record of whether the running server version is outdated. ping sends the
 * current version and operating system as query parameters, parses the JSON reply, stores its
 * Status fields and then notifies registered listeners. startInterval repeats ping on a background
 * timer.
 */
package org.valrotor.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class VersionCheck
{

	private String stableVersion;
	private Boolean outdated;
	private static VersionCheck ourInstance = new VersionCheck();
	private List listeners = new ArrayList();

	public Boolean isOutdated() {
		// Before any successful ping, outdated is null and this reports false.
		return outdated == null ? false : outdated;
	}

	public void startInterval(long timeInMilliSeconds) {
		Timer timer = new Timer();
		// The first ping waits one full interval, and each later one follows at that same period.
		timer.schedule(new PingTask(this), timeInMilliSeconds, timeInMilliSeconds);
	}

	private VersionCheck()
	{

	}

	public void ping()
	{

		try
		{

			String param = "";
			// The leading ampersand is needed because this string is appended after currentVersion
			// in the query.
			param += "&os.name="
					+ URLEncoder.encode(System.getProperties().get("os.name").toString(), "UTF-8");
			param += "&os.version="
					+ URLEncoder.encode(System.getProperties().get("os.version").toString(), "UTF-8");

			URL url = new URL("https://office.updates.example/server/ping?format=json&currentVersion="
					+ Server.APP_VERSION + param);

			TimedLog.println("ping " + url.toString());

			URLConnection connection = url.openConnection();
			// Connect waits up to 2.5 seconds and read up to 10 seconds, so a hung server throws
			// instead of blocking the timer thread.
			connection.setConnectTimeout(2500);
			connection.setReadTimeout(10 * 1000);
			InputStream is = connection.getInputStream();

			String line;
			StringBuilder response = new StringBuilder();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8")))
			{
				while ((line = br.readLine()) != null)
				{
					response.append(line);
				}
			}

			JSONObject json = ((JSONObject) new JSONParser().parse(response.toString()));
			json = ((JSONObject) json.get("Status"));
			stableVersion = (String) json.get("stableVersion");
			outdated = (Boolean) json.get("outdated");

			if (outdated)
			{
				TimedLog.println("using outdated version, stable version is " + stableVersion);
			}

			// Listeners run only after both fields are stored, so getStableVersion and isOutdated
			// already reflect this ping.
			for (ActionListener l : (List<ActionListener>) listeners) {
				l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ping"));
			}

		}
		catch (Exception e)
		{
			// Network and parse failures are only logged, and listeners are not notified.
			TimedLog.println("ping failed");
			e.printStackTrace();
		}
	}

	public void addEventListener(ActionListener l) {
		listeners.add(l);
	}

	public String getStableVersion()
	{
		return stableVersion != null ? stableVersion : "unknown";
	}

	public static VersionCheck getInstance()
	{
		return ourInstance;
	}

}
