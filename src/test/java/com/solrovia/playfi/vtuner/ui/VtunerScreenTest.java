package com.solrovia.playfi.vtuner.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.solrovia.playfi.ScreenTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// a tall phone: the generic list screens stack their header views above the list
@Config(qualifiers = "w411dp-h2000dp-normal")
public class VtunerScreenTest extends ScreenTest {

    /** The user has allowed accounts and phone state. */
    @Before
    public void allowPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE");
    }

    /** Picks row n of the list once it has loaded, and waits for the next screen to show the text. */
    private void pick(int row, String next) throws Exception {
        app.settle(1500);
        app.row("list", row);
        awaitShows(next);
    }

    @Test
    public void browseAGenreAndPlayAStation() throws Exception {
        openService("Internet radio", VtunerActivity.class);
        awaitShows("Genres");
        pick(2, "Rock");
        pick(1, "Garage Radio");
        pick(2, "trackTitleText");
        await("Garage Radio on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Garage Radio".equals(kitchen.getMetadata().get("title"))
                    && "Vtuner_Radio".equals(kitchen.getMetadata().get("source"));
        });
        assertEquals("Garage Radio", ((TextView) app.find("trackTitleText")).getText().toString());
    }
}
