/*
 * Covers DropboxManager's account linking, folder listing and playback. linkPage fetches the page
 * behind getLinkUrl, finds the anchor labelled Allow or Deny, follows it and returns the URL the
 * connection ends on. linkAccount then consumes that URL as the browser's final address. Each test
 * starts a session in setUp and unlinks in tearDown. Only the playback test starts the controller
 * and pairs a speaker, stopping both in a finally block so that a failed assertion still releases
 * them.
 */
package com.solrovia.playfi.sdk.dropbox;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.playing;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Dropbox through DropboxManager: an account is linked on the stand-in link page (as the web view
 * shows it, the test choosing Allow or Deny), its folders are listed and a file plays on a
 * stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DropboxTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;

    private DropboxManager dropbox;

    @Before
    public void setUp() {
        dropbox = DropboxManager.getInstance();
        dropbox.startSession(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        dropbox.unlink();
    }

    /** The link page answered with the given choice: the URL the browser ends on. */
    private String linkPage(String choice) throws Exception {
        URL page = new URL(dropbox.getLinkUrl(null, null));
        String html;
        try (InputStream in = page.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // page as one token.
            html = scanner.useDelimiter("\\A").next();
        }
        // The choice text goes into the regex as is; group 1 captures the href of the anchor whose
        // text is that choice.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + choice + "</a>").matcher(html);
        // The page's HTML is the failure message, so a missing anchor shows what was actually
        // served.
        assertTrue(html, link.find());
        // The href is resolved against the page URL, so a relative link works.
        HttpURLConnection followed = (HttpURLConnection) new URL(page, link.group(1)).openConnection();
        // Reading the response code sends the request, and HttpURLConnection follows same-protocol
        // redirects by default, so getURL then gives the address the link ended on.
        followed.getResponseCode();
        return followed.getURL().toString();
    }

    @Test
    public void aDeniedLinkIsReportedAndNothingIsLinked() throws Exception {
        try {
            dropbox.linkAccount(linkPage("Deny"));
            fail("a denied link was taken");
        } catch (DropboxException e) {
            // A denied link fails as an invalid credential, and a listing made afterwards fails as
            // a bad OAuth request because no account is linked.
            assertEquals(DropboxErrorCode.PLAYFI_DROPBOX_INVALID_CREDENTIAL, e.getErrorEnum());
        }
        assertFalse(dropbox.isLinked());
        try {
            dropbox.getMetadata("/Music");
            fail("listed a folder with no account linked");
        } catch (DropboxException e) {
            assertEquals(DropboxErrorCode.DROPBOX_BAD_OAUTH_REQUEST, e.getErrorEnum());
        }
    }

    @Test
    public void aLinkedAccountListsAFolderAndPlaysAFileOnASpeaker() throws Exception {
        assertTrue(dropbox.linkAccount(linkPage("Allow")));
        assertTrue(dropbox.isLinked());
        // The root is set after linking and before the first listing.
        dropbox.setRoot("dropbox");

        Metadata music = dropbox.getMetadata("/Music");
        Content[] contents = music.getContentsAsArray();
        // The listing order is fixed: the Live folder first and the mp3 file last.
        assertEquals(3, contents.length);
        assertTrue(contents[0].getIsDir());
        assertEquals("/Music/Live", contents[0].getPath());
        assertEquals("/Music/Harbour Lights.mp3", contents[2].getPath());

        StandInSpeaker speaker = null;
        try {
            startController(new ArrayList<Channel>());
            speaker = pairSpeaker("127.0.20.2", "Kitchen", ZONE);

            // Only the two entries after the Live folder form the play list; index 1 picks the
            // second of them, whose path is also passed as the first argument.
            Content[] files = {contents[1], contents[2]};
            assertEquals(PlayerTypes.PlayerError.NO_ERROR, dropbox.playFromList(files[1].getPath(), files, 1, ZONE));
            await("Harbour Lights playing", TIMEOUT_MS, () -> "Harbour Lights.mp3".equals(playing(ZONE)));
            assertEquals(PlayerTypes.MusicService.DROPBOX_MEDIA, PlayerManager.getInstance().getMusicService(ZONE));
            // The current content must equal the entry that was started, not just carry the same
            // name.
            assertEquals(files[1], dropbox.getCurrentContent());
        } finally {
            stopController(ZONE, speaker);
        }
    }
}
