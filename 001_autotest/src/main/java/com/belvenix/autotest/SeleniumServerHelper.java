/*
 * Keeps a single lazily created holder for an embedded Selenium server. startSeleniumServer picks
 * a bindable port, attaches the configured user extensions file when it exists, and boots the
 * server. stopSeleniumServer stops it and clears the reference, so getSeleniumPort reports 0
 * again. Start must come first for the getters to return a server or a real port.
 */
package com.belvenix.autotest;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumServer;

public class SeleniumServerHelper {
	
	private static Logger log = new Logger(SeleniumServerHelper.class.getName());
	private static SeleniumServerHelper INSTANCE;
	private SeleniumServer  seleniumServer;
	
	private SeleniumServerHelper(){
		
	}

	public static SeleniumServerHelper getInstance(){
		// Creates the instance on the first call; later calls return that same object.
		if(INSTANCE == null){
			INSTANCE  = new SeleniumServerHelper();
		}
		return INSTANCE;
	}
	
	public SeleniumServer getSeleniumServer(){
		return seleniumServer;
	}
	
	public int getSeleniumPort(){
		if (seleniumServer == null)
			return 0;
		return seleniumServer.getPort();
	}
	
	// probes ports from 4444 upward and returns the first one that can be bound.
	private int getFreePort(){
		ServerSocket ss = null;
		int port = RemoteControlConfiguration.DEFAULT_PORT;
		boolean success = false;
		// The search ends at 5000; if no lower port binds, 5000 is returned without having been
		// tried.
		while (success == false && port < 5000) {
			try {
				ss = new ServerSocket(port);
				ss.setReuseAddress(true);
				success = true;
			} catch (IOException e) {
				success = false;
				port++;
			}finally{
				// The probe socket is closed whether or not binding worked, so the chosen port is
				// free again for the server to bind.
				if(ss != null){
					try{
						ss.close();
					} catch(Exception e){}
				}
			}
		}
		return port;
	}
	
	public void startSeleniumServer(){
		RemoteControlConfiguration conf = new RemoteControlConfiguration();
		conf.setPort(getFreePort());
        conf.setLogOutFileName("selenium.log");

        try{
            TestRunnerConfiguration config = TestRunner.getConfiguration();
            File userExtensions = ISCFile.getCanonicalFile(config.getUserExtensionsFile());
            if(userExtensions != null && userExtensions.exists()){
                conf.setUserExtensions(userExtensions);
            } else {
            	log.error("Coudn't find the selenium user extensions configured to be at "
            			+config.getUserExtensionsFile());
            }
            // The server is assigned before boot, so the error message says "start" when boot
            // fails and "create" when anything earlier failed.
            seleniumServer = new SeleniumServer(false,conf);
            seleniumServer.boot();
            log.info("Selenium server started");
        } catch (Exception e) {
        	log.error("Could not " + (seleniumServer == null ? "create" : "start") + 
        			" Selenium Server.", e);
        }
		
	}
	
	public void stopSeleniumServer(){
		if (seleniumServer != null) {
			try{
				seleniumServer.stop();
                log.info("Selenium server stopped");
                // The reference is cleared only after a successful stop, so a failed stop leaves
                // it set and the stop can be called again.
                seleniumServer = null;
            } catch (Exception e) {
            	log.error("Could not stop Selenium Server.", e);
            }
		}
	}
	
}
