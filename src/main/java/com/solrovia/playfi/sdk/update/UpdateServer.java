/*
 * Serves an update archive to speakers over HTTP from a background thread. startServer copies the
 * archive out of the app's assets or main expansion file into the app's external data folder on a
 * second thread. That copy thread raises the manager's ready flag after a pause, and run polls the
 * flag before opening the socket. Requests are answered one connection at a time. stopServer
 * deletes the copy, clears the flag and closes the socket so the accept loop ends.
 */
package com.solrovia.playfi.sdk.update;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * UpdateServer is a local HTTP server that hosts the update file of this device so that Play-Fi devices
 * can download it from this device
 */
class UpdateServer extends Thread {


	private Context context = null;

	/**
	 * Static and volatile: it is shared by all instances and read by the serving thread, while
	 * startServer and stopServer write it from other threads.
	 */
	public static volatile boolean running = false;
	public static int port = 8080;

	private HttpService server = null;
	private BasicHttpContext responder = null;
	/**
	 * Volatile because stopServer closes it from another thread to unblock accept.
	 */
	private volatile ServerSocket serverSocket;
	/**
	 * The value 1 selects the recovery archive in copyZipToSDCard; any other value selects the
	 * normal one.
	 */
	private int updateType;

	public UpdateServer(Context context, int updateType) {
		super();
		setContext(context);
		this.updateType = updateType;
		UpdateLog.debug("PlayFiUpdateSDK::UpdateServer", "UpdateServer - mUpdateType: " + this.updateType);
		ImmutableHttpProcessor filters = new ImmutableHttpProcessor(new ResponseDate(), new ResponseServer(), new ResponseContent(), new ResponseConnControl());
		responder = new BasicHttpContext();
		UriHttpRequestHandlerMapper locator = new UriHttpRequestHandlerMapper();
		locator.register("/update/playcast.zip", new PlayFiLogger(context));
		server = new HttpService(filters, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory(), locator);
	}

	@Override
	public void run() {
		try {
			// Wait until the update file is flagged as ready, unless the server is stopped
			while (UpdateManager2.getInstance().isUpdateServerRunning() == false) {
				if (running == false) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		    // create socket
			serverSocket = new ServerSocket(port);
			serverSocket.setReuseAddress(true);
			// Each pass serves one request on one connection. An IOException, including the one
			// accept throws when stopServer closes the socket, is logged and the running flag is
			// checked again.
			while (running) {
				try {
					// wait for client
					UpdateLog.info("PlayFiUpdateSDK::UpdateServer", "Update Server - before accept");
					Socket socket = serverSocket.accept();
					// create session
					DefaultBHttpServerConnection session = new DefaultBHttpServerConnection(8192);
					session.bind (socket);
					// let the server process the session
					server.handleRequest(session, responder);
				} catch (IOException e) {
					e.printStackTrace();
			    } catch (HttpException e) {
			    	e.printStackTrace();
			    }
			}
			serverSocket.close();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared on every exit path, including a failure to open the socket.
		running = false;
	}

	public synchronized void startServer() {
		// The archive is copied only when the manager reports update files. Otherwise nothing in
		// this class raises the ready flag, and run keeps polling until stopped.
		if (UpdateManager2.getInstance().hasUpdateFiles()) {
			copyZipToSDCard();
		}
		running = true;
		// A Thread can be started only once, so a second startServer call on the same instance
		// throws IllegalThreadStateException.
		this.start();
	}

	public synchronized void stopServer() {
		// With update files, the copy is deleted, which also clears the ready flag; otherwise only
		// the flag is cleared.
		if (UpdateManager2.getInstance().hasUpdateFiles()) {
			removeZipFromSDCard();
		} else {
			UpdateManager2.getInstance().setUpdateServerRunning(false);
		}
		running = false;
		if(serverSocket != null) {
			try {
				// Closing the socket makes a blocked accept throw, which lets run leave its loop.
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	void copyZipToSDCard() {
		UpdateLog.info("PlayFiUpdateSDK::UpdateServer", "copyZipToSDCard()");
		String destFile = "";
		// destFile is passed on as the source name: the asset to open, or the name given to the
		// expansion extractor. The target passed on is playcast.zip in both branches.
		if (updateType == 1) { //If it is recovery, copy the recovery.zip
			destFile = "recovery.zip";
		} else {
			destFile = "playcast.zip";
		}
		String ANDROID_DATA_DIR = "/Android/data/" + context.getPackageName();
	    File dir = new File (Environment.getExternalStorageDirectory().toString() + ANDROID_DATA_DIR);
	    boolean dirCreated = dir.mkdirs();
	    UpdateLog.info("PlayFiUpdateSDK::UpdateServer", "Made dir: " +  dirCreated + ", path: " + dir.toString() +
	    		" filepath: " + dir.toString() + "/" + destFile);

	    // Deleting any old copy also clears the ready flag, so run waits until the new copy thread
	    // sets it again.
	    removeZipFromSDCard();

	    boolean bIsUsingExpansionFile;
        try {
            // getIdentifier returns 0 when the app defines no such bool, and getBoolean(0) then
            // throws. A missing resource therefore falls to the catch and means assets are used.
            int isPlayFiUsingExpansion = context.getResources().getIdentifier("isPlayFiUsingExpansion", "bool", context.getPackageName());
            bIsUsingExpansionFile = context.getResources().getBoolean(isPlayFiUsingExpansion);
        } catch (Exception ex) {
            UpdateLog.warn("PlayFiUpdateSDK::UpdateServer", "Failed to get R.bool.isPlayFiUsingExpansion");
            bIsUsingExpansionFile = false;
        }

	    UpdateLog.info("PlayFiUpdateSDK::UpdateServer", "bIsUsingExpansionFile: " + bIsUsingExpansionFile);
	    if (bIsUsingExpansionFile) {
	    	copyFromExpansion(destFile, "playcast.zip");
	    } else {
	    	copyFromAssets(destFile, dir.toString() + "/playcast.zip");
	    }
	}

	private void copyFromExpansion(final String fromFile, final String toFile) {
		Thread copyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String rootPath = Environment.getExternalStorageDirectory().toString();
			    String packageName = context.getPackageName();
			    int mainVersion;
			    String mainExpansionFileName;
                try {
                    int main_expansion_file_version = context.getResources().getIdentifier("main_expansion_file_version", "integer", context.getPackageName());
                    // Example: version 12 and package p give the name main.12.p.obb, read from
                    // Android/obb/p.
                    mainVersion = context.getResources().getInteger(main_expansion_file_version);
                    mainExpansionFileName = "main." + mainVersion + "." + packageName + ".obb";
                } catch (Exception ex) {
                    UpdateLog.warn("PlayFiUpdateSDK::UpdateServer", "Failed to get R.integer.main_expansion_file_version");
                    // Thrown on the copy thread, so it ends that thread before the thread sets the
                    // ready flag.
                    throw new IllegalStateException("Play-Fi - R.bool.isPlayFiUsingExpansion is TRUE but R.integer.main_expansion_file_version does not exist!");
                }

                UpdateLog.info("PlayFiUpdateSDK::UpdateServer", "copyFileFromExpansion - mainExpansionFileName: " + mainExpansionFileName);
                ExpansionFileExtractor extractor = new ExpansionFileExtractor();
                extractor.extract(rootPath + "/Android/obb/" + packageName +
                        "/" + mainExpansionFileName, rootPath + "/Android/data/" + packageName, fromFile, toFile);
                // Pause before flagging the update file as available
				try {
					// The 3 s pause runs before the ready flag is raised, which delays when run
					// starts accepting connections.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				UpdateManager2.getInstance().setUpdateServerRunning(true);
			}
		});
		copyThread.start();
	}

    private void copyFromAssets(final String fromFile, final String toFile) {
    	Thread copyThread = new Thread(new Runnable() {
    		AssetManager assetManager  = null;
    	    InputStream in = null;
    	    OutputStream out = null;
			@Override
			public void run() {
		        byte[] buffer = new byte[1024];
		        assetManager = getContext().getAssets();
		        try {
					in = assetManager.open(fromFile);
					out = new FileOutputStream(toFile);
			        while (true) {
						int read = in.read(buffer);
						if (read == -1) {
							break;
						}
						out.write(buffer, 0, read);
			        }
		            in.close();
		            in = null;
		            out.flush();

		            out.close();
		            out = null;
				} catch (Exception e) {
					// A failed copy is only logged; the code below still waits and raises the
					// ready flag.
					UpdateLog.error("PlayFiUpdateSDK::UpdateServer", "Exception in in.read", e);
				} finally {
					try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
					try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				// Pause before flagging the update file as available
		        try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				UpdateManager2.getInstance().setUpdateServerRunning(true);
			}
		});
		copyThread.start();
    }

    void removeZipFromSDCard() {
    	UpdateLog.info("PlayFiUpdateSDK::UpdateServer", "removeZipFromSDCard()");
    	String ANDROID_DATA_DIR = "/Android/data/" + context.getPackageName();
	    // Only playcast.zip is deleted, which is the output name both copy paths use. A missing
	    // file changes nothing, since the result of delete is not checked.
	    File dir = new File (Environment.getExternalStorageDirectory().toString() + ANDROID_DATA_DIR + "/playcast.zip");
	    dir.delete();
	    UpdateManager2.getInstance().setUpdateServerRunning(false);
	}
}
