package com.solrovia.playfi.speaker;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertTrue;

import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Test;

/** The speakers on the main menu: zone cards, zones, renames, groups, pairs, surround, updates. */
public class SpeakersScreenTest extends ScreenTest {
    private StandInSpeaker office;

    private void startOffice() throws Exception {
        office = StandInSpeaker.start("127.0.31." + (Integer.getInteger("playfi.test.speaker", 0) % 250 + 2), "Office", 20);
    }

    @After
    public void closeOffice() {
        if (office != null) {
            office.close();
        }
    }

    @Test
    public void speakersFoundShowAsZoneCardsWithTheirNames() throws Exception {
        startOffice();
        launch();
        awaitShows("Office");
        app.print();
        assertTrue(texts().contains("Kitchen"));
    }
}
