/*
 * Stand-in for a speaker's firmware updater (part of the speaker, a device that can't be had here):
 * asked to update from a URL to a version, it fetches the file from the app's web server and
 * reports what the app's update manager polls for: "Downloading:NN" (percent of the file), then
 * "Installing", then "Install Complete", after which the speaker runs the new version; a file it
 * cannot fetch ends in "Failed:<code>" (the HTTP status, -1 when the server cannot be reached, -2
 * when the file ends short).
 * StandInSpeaker runs one per update request.
 */
package com.solrovia.playfi.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StandInFirmwareUpdate {

    /** Takes the new version once the file is installed. */
    public interface Installer {
        void install(String version);
    }

    /** How long the speaker spends installing, so the app sees that state. */
    private static final long INSTALL_MS = 1500;

    private final String url;
    private final String version;
    private final Installer installer;
    private volatile String status = "Downloading:0";

    public StandInFirmwareUpdate(String url, String version, Installer installer) {
        this.url = url;
        this.version = version;
        this.installer = installer;
        Thread thread = new Thread(this::run, "stand-in firmware update " + url);
        thread.setDaemon(true);
        thread.start();
    }

    public String status() {
        return status;
    }

    private void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != 200) {
                status = "Failed:" + code;
                return;
            }
            long length = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes += read;
                    if (length > 0) {
                        status = "Downloading:" + Math.max(1, (int) (bytes * 100 / length));
                    }
                }
            }
            if (length > 0 && bytes != length) {
                status = "Failed:-2";
                return;
            }
            status = "Installing";
            Thread.sleep(INSTALL_MS);
            installer.install(version);
            status = "Install Complete";
        } catch (IOException e) {
            status = "Failed:-1";
        } catch (InterruptedException e) {
            status = "Failed:-3";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
