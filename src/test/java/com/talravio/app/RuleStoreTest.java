package com.talravio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rule file's branches: bundled install, failed and short sources, a failed save, the saved
 * refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleStoreTest {
    private final String unreachable = System.getProperty("talravio.sources");
    private Application app;
    private File file;
    private HttpServer lists;

    @Before
    public void freshProcess() throws Exception {
        restart();
        app = RuntimeEnvironment.getApplication();
        file = new File(app.getFilesDir(), "rules.txt");
        lists = Lists.serve();
    }

    @After
    public void stopLists() {
        lists.stop(0);
        System.setProperty("talravio.sources", unreachable);
    }

    /** A new process has no shared set yet: it loads the file again. */
    private static void restart() throws Exception {
        Field shared = RuleStore.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    @Test
    public void installsTheBundledRulesWhenTheFileIsMissingOrUnder1KiB() throws Exception {
        RuleStore store = new RuleStore(app);
        long installed = file.length();
        assertTrue(installed >= 1024);
        assertTrue(store.snapshot().hit("pos.baidu.com"));
        assertTrue(store.snapshot().hit("doubleclick.net"));
        assertEquals(store.snapshot().size(), store.count());

        Files.write(file.toPath(), "tiny.example-ads.com\n".getBytes("UTF-8"));
        restart();
        new RuleStore(app);
        assertEquals(installed, file.length());

        StringBuilder own = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            own.append("kept").append(i).append(".example-ads.com\n");
        }
        Files.write(file.toPath(), own.toString().getBytes("UTF-8"));
        restart();
        RuleSet kept = new RuleStore(app).snapshot();
        assertEquals(60, kept.size());
        assertFalse(kept.hit("pos.baidu.com"));
    }

    @Test
    public void failedAndShortSourcesLeaveFileCountAndTimeAsTheyWere() throws Exception {
        Lists.useSources(lists, "short.txt", "missing.txt");
        RuleStore store = new RuleStore(app);
        byte[] before = Files.readAllBytes(file.toPath());
        int count = store.count();
        assertArrayEquals(new int[] {0, 2, count}, store.refresh());
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertEquals(count, store.count());
        assertNull(store.updatedText());
        assertFalse(store.snapshot().hit("short.example-ads.com"));
    }

    @Test
    public void aFailedSaveIsReportedAndKeepsTheLoadedRules() throws Exception {
        RuleStore store = new RuleStore(app);
        int count = store.count();
        // A directory in the file's place makes the save fail.
        assertTrue(file.delete() && file.mkdir());
        Lists.useSources(lists, "domains.txt", "filters.txt", "hosts.txt");
        assertArrayEquals(new int[] {0, 3, count}, store.refresh());
        assertEquals(count, store.count());
        assertNull(store.updatedText());
        assertFalse(store.snapshot().hit("popup.example-ads.com"));
    }

    @Test
    public void refreshSavesTheMergedRulesThatTheNextStartLoads() throws Exception {
        Lists.useSources(lists, "domains.txt", "filters.txt", "hosts.txt", "short.txt");
        int[] result = new RuleStore(app).refresh();
        assertEquals(3, result[0]);
        assertEquals(4, result[1]);

        restart();
        RuleStore store = new RuleStore(app);
        RuleSet loaded = store.snapshot();
        assertEquals(result[2], loaded.size());
        assertEquals(result[2], store.count());
        assertNotNull(store.updatedText());
        for (String host : new String[] {"popup.example-ads.com", "banner.example-ads.org",
                "tracker.example-ads.org", "counter.example-ads.net", "pos.baidu.com",
                "doubleclick.net"}) {
            assertTrue(host, loaded.hit(host));
        }
        // The filter list's allow line takes the name out of the saved rules.
        assertFalse(loaded.hit("adservice.google.com"));
        assertFalse(loaded.hit("short.example-ads.com"));
    }
}
