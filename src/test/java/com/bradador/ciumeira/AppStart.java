package com.bradador.ciumeira;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens every launcher activity of the manifest (twice), hosts the
 * services it starts and prints what each screen lists, which is the default playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @After
    public void cleanup() {
        Host.close();
        ServiceHost.cleanup();
    }

    @Test
    public void eachScreenListsTheDefaultPlaylist() throws Exception {
        List<String> launchers = Host.launchers();
        assertEquals(7, launchers.size());
        for (String name : launchers) {
            // The first opening finds no file and expands the default playlist (and saves it); the
            // next one loads that file.
            for (List<String> expected : Arrays.asList(Arrays.asList("LOAD", "EXPAND"), Arrays.asList("LOAD"))) {
                PlaylistScreen screen = Host.start(name);
                List<String> ran = new ArrayList<>();
                for (String action : Host.serve())
                    ran.add(action.substring(action.lastIndexOf('.') + 1));
                List<String> titles = new ArrayList<>();
                for (AudioItem item : Host.listed(screen))
                    titles.add(item.title);
                System.out.println(screen.getTitle() + " (" + name + ") after " + ran + " lists " + titles);
                assertEquals(name, expected, ran);
                assertEquals(name, Arrays.asList(screen.getResources().getStringArray(R.array.playlist_titles)), titles);
            }
        }
    }
}
